/*
 * Builds the details of an SMS charge from a UTF-8 config resource of "name:value" lines.
 * createChargeInfo checks the ids and the amount, then lookupSmsCode reads the resource, pulls
 * keyed values with findValue, reverses their character shift with decodeShifted and picks one
 * matching code at random. The message body is the code followed either by the raw ids and
 * channel, or, when the short-code flag is "1", by a five-character base-62 form of them.
 * lookupSmsCode returns a six-slot array that createChargeInfo reads by index, so both must keep
 * the same slot order.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsBilling {
	private static final Random random = new Random();

	private static String[] lookupSmsCode(String cpId, String gameId, String actionId, String typeId, int amount) {
		try {
			String configContent = readCodeResource();
			String tempContent = findValue(configContent, "DJSMSCode3");
			Vector smsCodes = null;
			boolean found = false;
			if (tempContent != null && tempContent.length() != 0) {
				smsCodes = new Vector();
				// Entries are "code|amount" joined by ";". Only entries whose amount equals the
				// request are kept, and an entry with no "|" or a leading "|" is skipped.
				String[] eaches = splitString(decodeShifted(tempContent), ";");
				for (int i = 0; i < eaches.length; i++) {
					int end = eaches[i].indexOf("|");
					if (end > 0) {
						String smsCode = eaches[i].substring(0, end);
						int amountPerSms = Integer.parseInt(eaches[i].substring(end + 1));
						if (amount == amountPerSms) {
							smsCodes.addElement(smsCode);
							found = true;
						}
					}
				}
			}
			if (!found) {
				throw new IllegalArgumentException("\u5fc5\u987b\u63d0\u4f9b\u81f3\u5c11\u4e00\u4e2a\u6536\u8d39\u4ee3\u7801\uff01");
			}
			String[] lookupResult = null;
			if (found) {
				int size = smsCodes.size();
				// When several codes match the amount, one of them is picked at random.
				int in = random.nextInt();
				if (in < 0) {
					in = -in;
				}
				String smsCode = (String) smsCodes.elementAt(in % size);
				String price = String.valueOf(amount);
				lookupResult = new String[6];
				lookupResult[0] = decodeShifted(findValue(configContent, "DJSMSDest3"));
				String receipt = findValue(configContent, "DJSMSDesc3");
				String key = "#MONEY#";
				StringBuffer replace = new StringBuffer();
				// Only the first "#MONEY#" is replaced. For example, "costs #MONEY#" with amount 4
				// becomes "costs 4".
				int temp = receipt.indexOf(key);
				if (temp != -1) {
					replace.append(receipt.substring(0, temp));
					replace.append(price);
					replace.append(receipt.substring(temp + key.length()));
					receipt = replace.toString();
				}
				lookupResult[3] = receipt;
				lookupResult[2] = price;
				// createChargeInfo fills the free-number fields only when this slot is "2".
				lookupResult[4] = "2";
				String content;
				if ("1".equals(findValue(configContent, "DJSMSShortCode3"))) {
					String enc = encodeBase62(cpId, gameId, decodeShifted(findValue(configContent, "DJSMSChan3")));
					content = new StringBuffer().append(smsCode).append(enc).toString();
				} else {
					content = new StringBuffer().append(smsCode).append(cpId).append(gameId).append(actionId).append(typeId).append(decodeShifted(findValue(configContent, "DJSMSChan3"))).toString();
				}
				lookupResult[1] = content;
				lookupResult[5] = decodeShifted(findValue(configContent, "DJSMSFree3"));
			}
			if (!found) {
				return null;
			}
			return lookupResult;
		} catch (IOException e) {
			e.printStackTrace();
		}
		throw new IllegalArgumentException("\u672a\u627e\u5230\u6536\u8d39\u4ee3\u7801\uff01");
	}

	/**
	 * The ids must be all-numeric: cpId and gameId three characters, actionId two and typeId
	 * three. A null actionId becomes "00" and a null typeId "000". The amount must be even and
	 * from 2 to 30.
	 */
	public static SmsOrderInfo createChargeInfo(String cpId, String gameId, String actionId, String typeId, int amount) {
		if (cpId == null || gameId == null || cpId.length() != 3 || gameId.length() != 3 || !isNumeric(cpId) || !isNumeric(gameId)) {
			throw new IllegalArgumentException("\u65e0\u6548\u5382\u5546\u3001\u6e38\u620fID\uff01");
		}
		if (actionId != null && (actionId.length() != 2 || !isNumeric(actionId))) {
			throw new IllegalArgumentException("\u65e0\u6548\u52a8\u4f5cID\uff01");
		}
		if (typeId != null && (typeId.length() != 3 || !isNumeric(typeId))) {
			throw new IllegalArgumentException("\u65e0\u6548\u673a\u578bID\uff01");
		}
		if (amount <= 0 || amount > 30) {
			throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
		}
		if (amount % 2 != 0) {
			throw new IllegalArgumentException("\u65e0\u6548\u8ba1\u8d39\u91d1\u989d\uff01");
		}
		
		String actionId0 = actionId == null ? "00" : actionId;
		String typeId0 = typeId == null ? "000" : typeId;

		SmsOrderInfo chargeInfo = new SmsOrderInfo();
		String[] smsCodeInfo = lookupSmsCode(cpId, gameId, actionId0, typeId0, amount);
		{
			chargeInfo.chargeNumber = smsCodeInfo[0];
			chargeInfo.chargeContent = smsCodeInfo[1];
			chargeInfo.unitPrice = Integer.parseInt(smsCodeInfo[2]);
			chargeInfo.chargeHint = smsCodeInfo[3];
			// The price slot always holds the amount itself, so for amount 4 unitPrice is 4 and
			// chargeCount is 1.
			chargeInfo.chargeCount = amount / chargeInfo.unitPrice;
		}
		if ("2".equals(smsCodeInfo[4])) {
			chargeInfo.freeNumber = smsCodeInfo[5];
			chargeInfo.freeContent = chargeInfo.chargeContent;
			chargeInfo.enabled = true;
		}

		return chargeInfo;
	}

	/**
	 * Accepts any string that Integer.parseInt accepts.
	 */
	private static boolean isNumeric(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Carriage returns become spaces, so the trim in findValue strips them from the end of each
	 * line.
	 */
	private static String readCodeResource() throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStream in = null;
		try {
			in = (InputStream) new Object().getClass().getResourceAsStream("/dcn.bin");
			int byteRead;
			byte[] b = new byte[512];
			while((byteRead = in.read(b)) > 0) {
				sb.append(new String(b, 0, byteRead, "UTF-8"));
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return sb.toString().replace('\r', ' ');
	}

	private static String[] splitString(String src, String sub) {
		Vector vs = new Vector();
		int last = 0;
		// For "a;;b" this yields "a", "" and "b". For "a;" it yields "a" and a final "".
		for (int index = 0; src.indexOf(sub, index) >= index;) {
			int pos = src.indexOf(sub, index);
			if (pos == index) {
				vs.addElement("");
			} else {
				vs.addElement(src.substring(index, pos));
			}
			index = pos + sub.length();
			last = index;
		}
		if (last < src.length()) {
			vs.addElement(src.substring(last));
		} else {
			vs.addElement("");
		}
		String[] s = new String[vs.size()];
		vs.copyInto(s);
		return s;
	}

	/**
	 * Matches the first trimmed line that starts with the name and returns the text after its
	 * first ':'. Only lines ending in "\n" are examined, and a "\n" at position 0 stops the search
	 * at once. It returns null when nothing matches.
	 */
	private static String findValue(String record, String name) {
		int endOfLine = record.indexOf("\n");
		int startOfLine = 0;
		for (; endOfLine > 0; endOfLine = record.indexOf("\n", startOfLine)) {
			String line = record.substring(startOfLine, endOfLine).trim();
			if (line.startsWith(name)) {
				return line.substring(line.indexOf(':') + 1);
			}
			startOfLine = endOfLine + 1;
		}
		return null;
	}

	/**
	 * Drops the last character, then maps '0'-'2' to '7'-'9', '3'-'9' to '0'-'6', 'A'-'C' to
	 * 'X'-'Z' and 'D'-'Z' to 'A'-'W'. Any other character is unchanged. For example, "D5x" plus a
	 * trailing character becomes "A2x".
	 */
	private static String decodeShifted(String str) {
		String content = str.substring(0, str.length() - 1);
		byte[] bytes = content.getBytes();
		byte[] newBytes = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if ((b >= 48) && (b <= 57)) {
				int offset = b <= 50 ? 7 : -3;
				newBytes[i] = (byte) (b + offset);
			} else if ((b >= 65) && (b <= 90)) {
				int offset = b <= 67 ? 23 : -3;
				newBytes[i] = (byte) (b + offset);
			} else {
				newBytes[i] = b;
			}
		}
		return new String(newBytes);
	}

	private static String encodeBase62(String cpId, String gameId, String channelId) {
		String code = new StringBuffer().append(cpId).append(gameId).append(channelId).toString();
		int shortCode = Integer.parseInt(code);
		// 916132831 is 62^5 - 1, the largest value that fits in five base-62 digits.
		if (shortCode > 916132831) {
			throw new IllegalArgumentException(new StringBuffer().append("cpId:").append(cpId).append("gameId:").append(gameId).append("channelId:").append(channelId).append(", too large! unsupports!@_@").toString());
		}
		
		byte[] bytes = new byte[200];
		int bytesLen = 0;
		// Digits are emitted least significant first, as 0-9, then A-Z, then a-z. For ids "123",
		// "456" and channel "7", 1234567 gives remainders 23, 10 and 11 and then 5, so "NAB5" is
		// written here. It reverses to "5BAN" and is padded to "05BAN".
		for (;;) {
			int num = shortCode % 62;
			if ((num >= 10) && (num < 36)) {
				bytes[bytesLen++] = (byte) (num - 10 + 65);
			} else if ((num >= 36) && (num < 62)) {
				bytes[bytesLen++] = (byte) (num - 36 + 97);
			} else {
				bytes[bytesLen++] = (byte) (num + 48);
			}
			if (shortCode < 62) {
				break;
			}
			shortCode = (shortCode - num) / 62;
		}
		bytes = compactReversed(bytes);
		String s1 = new String(bytes);
		// Pads on the left with '0' to exactly five characters.
		int left = 5 - s1.length();
		String s = "";
		if (left != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < left; i++) {
				sb.append('0');
			}
			sb.append(s1);
			s = sb.toString();
		} else {
			s = s1;
		}
		return s;
	}
	
	/**
	 * Reverses the whole 200-byte buffer, so the unused zero bytes come first and the digits end
	 * up most significant first. The positive bytes are counted, and that many are taken from the
	 * end. This relies on every written character being a positive ASCII byte.
	 */
	private static byte[] compactReversed(byte[] bytes) {
		byte[] reversedBytes = new byte[bytes.length];
		int count = 0;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] > 0) {
				count++;
			}
			reversedBytes[bytes.length - i - 1] = bytes[i];
		}
		byte[] compactedReversedBytes = new byte[count];
		
		for (int i = 0; i < count; i++) {
			compactedReversedBytes[i] = reversedBytes[reversedBytes.length - count + i];
		}
		return compactedReversedBytes;
	}
}
