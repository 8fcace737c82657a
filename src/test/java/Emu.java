import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.RecordStoreImpl;

/** Runs the real MIDlet (AppLink) headless in MicroEmulator inside the test JVM and drives it by key codes. */
public class Emu
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public final File dir;
	public final File fsRoot;
	/**
	 * Copy-on-write, since the MIDlet's thread adds entries while the test reads them.
	 */
	public final List<String> platformRequests = new CopyOnWriteArrayList<>();
	/** bytes the record stores report free (a phone with little storage sets it low) */
	public volatile int sizeAvailable = 0x100000;
	/**
	 * Replaced on each start, so ended waits only for the current run.
	 */
	volatile CountDownLatch destroyed = new CountDownLatch(1);
	final NoUiDisplayComponent display = new NoUiDisplayComponent();
	final EmulatorContext context = new EmulatorContext()
	{
		final InputMethod im = new J2SEInputMethod();
		final DeviceDisplay dd = new J2SEDeviceDisplay(this);
		final FontManager fm = new J2SEFontManager();
		public DisplayComponent getDisplayComponent() { return display; }
		public InputMethod getDeviceInputMethod() { return im; }
		public DeviceDisplay getDeviceDisplay() { return dd; }
		public FontManager getDeviceFontManager() { return fm; }
		// Resources come through the current MIDlet's class, and so from its class loader.
		public java.io.InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
		// Requests are only recorded. Returning false tells the MIDlet it need not exit.
		public boolean platformRequest(String url) { platformRequests.add(url); return false; }
	};
	final Common common = new Common(context)
	{
		@Override public void notifyDestroyed(MIDletContext c)
		{
			super.notifyDestroyed(c);
			destroyed.countDown();
		}
	};

	/** The build's JAD (target/avatar.jad) with extraJad lines ("Key: value") added, or put in place of the same key's line. */
	public Emu(String... extraJad) throws Exception
	{
		dir = Files.createTempDirectory("emu").toFile();
		fsRoot = new File(dir, "fs");
		new File(fsRoot, "c").mkdirs();
		final File rms = new File(dir, "rms");
		rms.mkdirs();
		File jad = new File(dir, "avatar.jad");
		String text = jad();
		for (String line : extraJad)
		{
			// The key includes its colon and (?m) anchors each line, so only a line starting with
			// exactly "Key:" matches.
			Matcher m = Pattern.compile("(?m)^" + Pattern.quote(line.substring(0, line.indexOf(':') + 1)) + ".*$").matcher(text);
			// quoteReplacement keeps '$' and '\' in the value literal. Only the first matching
			// line is replaced.
			text = m.find() ? m.replaceFirst(Matcher.quoteReplacement(line)) : text + line + "\n";
		}
		Files.write(jad.toPath(), text.getBytes(StandardCharsets.UTF_8));
		common.setRecordStoreManager(new FileRecordStoreManager()
		{
			@Override protected File getSuiteFolder() { return rms; }
			// Every store reports this value, so tests can set it between calls.
			@Override public int getSizeAvailable(RecordStoreImpl store) { return sizeAvailable; }
		});
		Map<String, String> fs = new HashMap<>();
		fs.put("fsRoot", fsRoot.getAbsolutePath() + "/");
		common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, true);
		// FileSystemRegistry keeps the first registration in a static field
		Field f = javax.microedition.io.file.FileSystemRegistry.class.getDeclaredField("impl");
		f.setAccessible(true);
		// Points the registry at this Emu's own temp folder, whatever an earlier Emu registered.
		f.set(null, new org.microemu.cldc.file.FileSystemRegistryImpl(fs.get("fsRoot"), null));
		// A resizable 240 by 320 device running AppLink, with the JAD properties written above.
		common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "AppLink", "--propertiesjad", jad.getAbsolutePath())),
			new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
	}

	/** The JAD that the build makes. */
	public static String jad() throws Exception
	{
		return new String(Files.readAllBytes(new File("target/avatar.jad").toPath()), StandardCharsets.UTF_8);
	}

	/** A new start of the MIDlet (fresh classes and statics, same record stores and files). */
	public void start()
	{
		// A fresh latch is made before initMIDlet, so a destroy from the previous run does not
		// count.
		destroyed = new CountDownLatch(1);
		common.initMIDlet(true);
	}

	public MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

	/**
	 * True only if the MIDlet ends within 10 s and control is back at the launcher.
	 */
	public boolean ended() throws InterruptedException { return destroyed.await(10, TimeUnit.SECONDS) && midlet() instanceof Launcher; }

	/** A key press and release, then time for the MIDlet's loops (100 ms frames) to take it. */
	public void key(int... codes) throws Exception
	{
		for (int code : codes)
		{
			DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
			da.keyPressed(code);
			da.keyReleased(code);
			// 250 ms covers more than two 100 ms frames.
			Thread.sleep(250);
		}
	}

	/** A class of the running MIDlet (loaded by its own class loader). */
	public Class<?> cls(String name) throws Exception { return midlet().getClass().getClassLoader().loadClass(name); }

	/** A field of an object, or a static field when target is a Class. */
	public static Object get(Object target, String name) throws Exception
	{
		// Walks up the superclasses so inherited fields are found too. Passing a Class reads a
		// static field.
		for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target instanceof Class ? null : target);
			}
			catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}

	public Object statics(String cls, String field) throws Exception { return get(cls(cls), field); }

	/** The top display layer (a BaseScreen) of MainCanvas. */
	public Object top() throws Exception
	{
		int n = (Integer) statics("MainCanvas", "layerCount");
		return n == 0 ? null : ((Object[]) statics("MainCanvas", "layerRef"))[n - 1];
	}

	/** Waits until done is true (an exception counts as not yet). */
	public static void waitFor(String what, Callable<Boolean> done) throws Exception
	{
		// Polls every 100 ms for up to 20 s. Values not present yet just count as false.
		for (long end = System.currentTimeMillis() + 20000; !holds(done); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
	}

	static boolean holds(Callable<Boolean> c)
	{
		try
		{
			return c.call();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Waits until the top layer is a popup of that class that is open and taking keys; returns it. */
	public Object waitTop(String cls) throws Exception
	{
		waitFor(cls, () -> top().getClass().getName().equals(cls) && (Boolean) get(top(), "busy")
			&& (!cls.equals("OptionMenu") || (Integer) get(top(), "phase") == 3)
			&& (!cls.equals("ScrollBox") || (Integer) get(top(), "state") == 3));
		Thread.sleep(200);
		return top();
	}

	/** Waits until the top layer is that screen (PuzzleEditor, LevelSelectScreen) in that phase, with no fade running; returns it. */
	public Object waitScreen(String cls, int phase) throws Exception
	{
		waitFor(cls, () -> top().getClass().getName().equals(cls) && (Integer) get(top(), "phase") == phase
			&& (Integer) statics("GameUtils", "transitionMode") == 0);
		Thread.sleep(200);
		return top();
	}

	/** The main menu's items once it is up. */
	public List<String> mainMenu() throws Exception
	{
		return Arrays.asList((String[]) get(waitTop("OptionMenu"), "items"));
	}

	/** New from the main menu; returns the editor once it takes keys. */
	public Object newAvatar() throws Exception
	{
		mainMenu();
		// Entry 15 of group 0, upper-cased as the menu shows it.
		choose(text(0, 15));
		return waitScreen("PuzzleEditor", 1);
	}

	/** Picks a menu entry by its text (moving down to it), with select. */
	public void choose(String item) throws Exception
	{
		List<String> items = Arrays.asList((String[]) get(waitTop("OptionMenu"), "items"));
		int i = items.indexOf(item);
		if (i < 0)
			throw new AssertionError(item + " not in " + items);
		// Counts down from the first entry, so the menu must start there.
		for (int n = 0; n < i; n++)
			key(DOWN);
		key(FIRE);
	}

	/** A string of the MIDlet's txt.stg, as the popups show it (upper case). */
	public String text(int group, int id) throws Exception
	{
		// Called through the MIDlet's class loader, so it reads the running MIDlet's texts, not a
		// copy loaded by the test.
		return ((String) cls("TextUtil").getMethod("getText", int.class, int.class).invoke(null, group, id)).toUpperCase();
	}

	public BufferedImage screen()
	{
		return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
	}
}
