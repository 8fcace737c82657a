// Stand-in for the IDGameProgress SDK (an outside game-progress service that no registry serves).
// Not the real SDK: init() only lets the main menu run through its call.

public final class IDGameProgress
{
	public static void init()
	{
	}
}
