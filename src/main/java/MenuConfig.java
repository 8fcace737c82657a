/**
 * Loads up to five menu entries, each a menu, message and URL read from application properties
 * N-Menu, N-Message and N-URL for N from 0, stopping at the first incomplete index; getters give
 * null outside the loaded range. Values are trimmed, empty ones become null, and a str:, enc: or
 * ref: prefix is resolved recursively through a string table, decode or another property, any
 * exception giving null. encode emits an upper-half marker, a seed character, then each character
 * in reverse, XORed with a linear congruential sequence, as three base-62 digits; decode reseeds
 * from the second character and reverses this.
 */
public final class MenuConfig {

	private static final int MAX_MENUS = 5;
	private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int ALPHANUM_SIZE = ALPHANUMERIC.length();
	private static boolean loaded = false;
	private static int count = 0;
	private static String[] menus = new String[MAX_MENUS];
	private static String[] messages = new String[MAX_MENUS];
	private static String[] urls = new String[MAX_MENUS];
	private static int seed;

	// Menu properties
    
	public static String getMenu(int index) {
		loadMenus();
		return (index >= 0 && index < count ? menus[index] : null);
	}

	public static String getMessage(int index) {
		loadMenus();
		return (index >= 0 && index < count ? messages[index] : null);
	}
	
	public static String getUrl(int index) {
		loadMenus();
		return (index >= 0 && index < count ? urls[index] : null);
	}

	private static void loadMenus() {
		if (!loaded) {
			while (count < MAX_MENUS) {
				String indexstr = String.valueOf(count);
				String menu = readProperty(indexstr + "-Menu");
				String message = readProperty(indexstr + "-Message");
				String url = readProperty(indexstr + "-URL");
				if (menu != null && message != null && url != null) {
					menus[count] = menu;
					messages[count] = message;
					urls[count] = url;
					count++;
				} else
					break;
			}
			loaded = true;
		}
	}

	private static String readProperty(String key) {
		return resolveValue(AppLink.midlet.getAppProperty(key));
	}

	private static String resolveValue(String key) {
		if (key != null) {
			try {
				key = key.trim();
				if (key.length() == 0)
					return null;
				if (key.length() > 4) {
					String prefix = key.substring(0, 4).toLowerCase();
					String value = key.substring(4).trim();
					if (prefix.equals("str:"))
						return resolveValue(TextUtil.getStrings("0")[Integer.parseInt(resolveValue(value))]);
					if (prefix.equals("enc:"))
						return resolveValue(decode(value));
					if (prefix.equals("ref:"))
						return resolveValue(readProperty(resolveValue(value)));
				}
				return key;
			} catch (Exception ex) {
			}
		}
		return null;
	}

	// Encoding
	
	public static String encode(String value) {
		byte[] result = new byte[2 + value.length() * 3];
		result[0] = (byte)ALPHANUMERIC.charAt(ALPHANUM_SIZE / 2 + nextIndex() % ALPHANUM_SIZE / 2); // Upper half marks an encoded value
		result[1] = (byte)ALPHANUMERIC.charAt(nextIndex());
		for (int i = value.length(), j = 0; --i >= 0; j += 3) {
			byte[] pieces = encodeShort((short) (value.charAt(i) ^ advanceSeed()));
			result[j + 2] = pieces[0];
			result[j + 3] = pieces[1];
			result[j + 4] = pieces[2];
		}
		return new String(result);
	}
	
	private static String decode(String value) {
		int size = ALPHANUMERIC.indexOf(value.charAt(0));
		setSeed(ALPHANUMERIC.indexOf(value.charAt(1)));
		if (size >= ALPHANUM_SIZE / 2) {
			char[] result = new char[(value.length() - 2) / 3];
			for (int j = 2, i = result.length; --i >= 0; j += 3) {
				result[i] = (char) (decodeTriplet(value.substring(j, j + 3)) ^ advanceSeed());
			}
			return new String(result);
		}
		return null;
	}

	private static int nextIndex() {
		int index = Math.abs((int)(System.currentTimeMillis() + advanceSeed()) % ALPHANUM_SIZE);
		setSeed(index);
		return index;
	}

	private static void setSeed(int value) {
		seed = Math.abs(1473859260 * value);			
	}
	
	private static long advanceSeed() {
		return (seed = Math.abs((seed * 1664525 + 1013904223) % 701239857));
	}

	private static byte[] encodeShort(int value) {
		value &= 0xFFFF;
		byte[] result = new byte[3];
		result[0] = (byte)ALPHANUMERIC.charAt(value / ALPHANUM_SIZE / ALPHANUM_SIZE % ALPHANUM_SIZE);
		result[1] = (byte)ALPHANUMERIC.charAt(value / ALPHANUM_SIZE % ALPHANUM_SIZE);
		result[2] = (byte)ALPHANUMERIC.charAt(value % ALPHANUM_SIZE);
		return result;
	}

	private static int decodeTriplet(String value) {
		return ALPHANUMERIC.indexOf(value.charAt(0)) * ALPHANUM_SIZE * ALPHANUM_SIZE +
			ALPHANUMERIC.indexOf(value.charAt(1)) * ALPHANUM_SIZE + ALPHANUMERIC.indexOf(value.charAt(2));
	}

}
