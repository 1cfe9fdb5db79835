/*
 * Compresses a string into a sequence of 16-bit chars with an LZW-style scheme and decompresses it
 * back. Both sides grow a dictionary in step. Codes 0 and 1 introduce a new literal char of 8 or
 * 16 bits, code 2 ends the stream, and entries from 3 up are learned strings. Codes are written
 * least significant bit first, at a width that grows by one bit whenever enlargeIn counts down to
 * zero. Compress and decompress must therefore update enlargeIn and numBits at the same points.
 */
package com.galvozo.macros.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LZString {

	/**
	 * Compress a string with an LZ-based algorithm, packing 16 bits into every output char.
	 * 
	 * @param uncompressed The string to be compressed.
	 * 
	 * @return The compressed string.
	 */
	public static String compress(String uncompressed) {
		HashMap<String, Integer> dictionary = new HashMap<String, Integer>();
		HashSet<String> dictionaryToCreate = new HashSet<String>();
		// data_val collects output bits and data_position counts how many it holds; at 15 the next
		// bit completes a char, which is appended and restarted. numBits starts at 2, enough for
		// codes 0 to 3.
		int numBits = 2, c = 0, data_val = 0, data_position = 0;
		double enlargeIn = 2.0, dictSize = 3.0;
		String w = "", c2 = "", wc = "", result = "";

		for(int i = 0;i < uncompressed.length();i++) {
			c2 = "" + uncompressed.charAt(i);
			// A new char gets a code at once but is marked in dictionaryToCreate, so its first
			// output is a literal rather than that code.
			if(!dictionary.containsKey(c2)) {
				dictionary.put(c2, (int) dictSize++);
				dictionaryToCreate.add(c2);
			}

			wc = w + c2;
			// Extends w while the longer string is already known, giving the longest match.
			if(dictionary.containsKey(wc)) {
				w = wc;
			}
			else {
				if(dictionaryToCreate.contains(w)) {
					// Chars below 256 go out as code 0, written as numBits zero bits, plus 8 bits
					// of the char; wider chars go out as code 1 plus 16 bits.
					if(w.charAt(0) < 256) {
						for(int j = 0;j < numBits;j++) {
							data_val = (data_val << 1);
							if(data_position == 15) {
								data_position = 0;
								result += (char) data_val;
								data_val = 0;
							}
							else {
								data_position++;
							}
						}

						c = w.charAt(0);
						for(int i2 = 0;i2 < 8;i2++) {
							data_val = (data_val << 1) | (c & 1);
							if(data_position == 15) {
								data_position = 0;
								result += (char) data_val;
								data_val = 0;
							}
							else {
								data_position++;
							}
							c = c >> 1;
						}
					}
					else {
						c = 1;
						for(int j = 0;j < numBits;j++) {
							data_val = (data_val << 1) | (c & 1);
							if(data_position == 15) {
								data_position = 0;
								result += (char) data_val;
								data_val = 0;
							}
							else {
								data_position++;
							}
							c = 0;
						}

						c = w.charAt(0);
						for(int i2 = 0;i2 < 16;i2++) {
							data_val = (data_val << 1) | (c & 1);
							if(data_position == 15) {
								data_position = 0;
								result += (char) data_val;
								data_val = 0;
							}
							else {
								data_position++;
							}
							c = c >> 1;
						}
					}
					// A literal counts as one dictionary entry and the added wc as another, so
					// enlargeIn drops twice, matching the two decrements decompress makes for
					// codes 0 and 1.
					enlargeIn = enlargeIn - 1;
					// Example: with numBits 3, reaching zero sets enlargeIn to 8 and numBits to 4,
					// so the width grows again after 8 more entries.
					if((int) enlargeIn == 0) {
						enlargeIn = Math.pow(2, numBits);
						numBits++;
					}
					dictionaryToCreate.remove(w);
				}
				else {
					c = dictionary.get(w);
					for(int j = 0;j < numBits;j++) {
						data_val = (data_val << 1) | (c & 1);
						if(data_position == 15) {
							data_position = 0;
							result += (char) data_val;
							data_val = 0;
						}
						else {
							data_position++;
						}
						c = c >> 1;
					}
				}
				enlargeIn = enlargeIn - 1;
				if((int) enlargeIn == 0) {
					enlargeIn = Math.pow(2, numBits);
					numBits++;
				}
				// wc is learned only after w is written, and matching restarts from the current
				// char.
				dictionary.put(wc, (int) dictSize++);
				w = c2;
			}
		}

		// Output the code for w.
		if(!"".equals(w)) {
			if(dictionaryToCreate.contains(w)) {
				if(w.charAt(0) < 256) {
					for(int j = 0;j < numBits;j++) {
						data_val = (data_val << 1);
						if(data_position == 15) {
							data_position = 0;
							result += (char) data_val;
							data_val = 0;
						}
						else {
							data_position++;
						}
					}

					c = w.charAt(0);
					for(int i = 0;i < 8;i++) {
						data_val = (data_val << 1) | (c & 1);
						if(data_position == 15) {
							data_position = 0;
							result += (char) data_val;
							data_val = 0;
						}
						else {
							data_position++;
						}
						c = c >> 1;
					}
				}
				else {
					c = 1;
					for(int j = 0;j < numBits;j++) {
						data_val = data_val << 1 | c;
						if(data_position == 15) {
							data_position = 0;
							result += (char) data_val;
							data_val = 0;
						}
						else {
							data_position++;
						}
						c = 0;
					}

					c = w.charAt(0);
					for(int i = 0;i < 16;i++) {
						data_val = (data_val << 1) | (c & 1);
						if(data_position == 15) {
							data_position = 0;
							result += (char) data_val;
							data_val = 0;
						}
						else {
							data_position++;
						}
						c = c >> 1;
					}
				}
				enlargeIn = enlargeIn - 1;
				if((int) enlargeIn == 0) {
					enlargeIn = Math.pow(2, numBits);
					numBits++;
				}
				dictionaryToCreate.remove(w);
			}
			else {
				c = dictionary.get(w);
				for(int j = 0;j < numBits;j++) {
					data_val = (data_val << 1) | (c & 1);
					if(data_position == 15) {
						data_position = 0;
						result += (char) data_val;
						data_val = 0;
					}
					else {
						data_position++;
					}
					c = c >> 1;
				}
			}
			// This last step can widen the end code, which decompress mirrors after adding its
			// final entry.
			enlargeIn = enlargeIn - 1;
			if((int) enlargeIn == 0) {
				enlargeIn = Math.pow(2, numBits);
				numBits++;
			}
		}

		// Mark the end of the stream
		c = 2;
		// The end code 2 is written at the current width, low bit first.
		for(int j = 0;j < numBits;j++) {
			data_val = (data_val << 1) | (c & 1);
			if(data_position == 15) {
				data_position = 0;
				result += (char) data_val;
				data_val = 0;
			}
			else {
				data_position++;
			}
			c = c >> 1;
		}

		// Flush the last char
		while(true) {
			// Pads with zero bits until a char completes, so the result is never empty.
			data_val = (data_val << 1);
			if(data_position == 15) {
				result += (char) data_val;
				break;
			}
			else
				data_position++;
		}

		return result;
	}

	/**
	 * Read cursor for decompress: val is the current char, position is the mask of its next bit,
	 * and index is the next char to load from string.
	 */
	private static class Data {

		public int val;
		public int position;
		public String string;
		public int index;

		public static Data getInstance() {
			return new Data();
		}

	}

	/**
	 * Decompress an LZ-encoded string.
	 * 
	 * @param compressed A string encoded using the LZ compression algorithm.
	 * @return The decompressed string, or null if the input holds an invalid code.
	 */
	public static String decompress(String compressed) {
		List<String> dictionary = new ArrayList<String>(200);
		double enlargeIn = 4;
		int dictSize = 4, numBits = 3;
		StringBuilder builder;
		int bits = 0, c = 0, resb = 0, power = 0;
		double maxpower = 0;
		String w = "", entry = "", first = "";
		Data data = Data.getInstance();

		data.string = compressed;
		// The input must hold at least one char; compress always yields one.
		data.val = data.string.charAt(0);
		// 32768 is bit 15, so reading starts at the high bit of each char, which is where compress
		// packed its first bit.
		data.position = 32768;
		data.index = 1;

		// Slots 0 to 2 are placeholders for the three control codes.
		for(int i = 0;i < 3;i += 1) {
			dictionary.add(i, "");
		}

		// The first code is read at 2 bits, the width compress starts with; bits are assembled
		// with power doubling, low bit first.
		bits = 0;
		maxpower = Math.pow(2, 2);
		power = 1;
		while(power != (int) maxpower) {
			resb = data.val & data.position;
			data.position >>= 1;
			if(data.position == 0) {
				data.position = 32768;
				data.val = data.string.charAt(data.index++);
			}
			bits |= (resb > 0 ? 1 : 0) * power;
			power <<= 1;
		}

		switch (bits) {
		case 0 :
			bits = 0;
			maxpower = Math.pow(2, 8);
			power = 1;
			while(power != (int) maxpower) {
				resb = data.val & data.position;
				data.position >>= 1;
				if(data.position == 0) {
					data.position = 32768;
					data.val = data.string.charAt(data.index++);
				}
				bits |= (resb > 0 ? 1 : 0) * power;
				power <<= 1;
			}
			first = String.valueOf((char) bits);
			break;
		case 1 :
			bits = 0;
			maxpower = Math.pow(2, 16);
			power = 1;
			while(power != (int) maxpower) {
				resb = data.val & data.position;
				data.position >>= 1;
				if(data.position == 0) {
					data.position = 32768;
					data.val = data.string.charAt(data.index++);
				}
				bits |= (resb > 0 ? 1 : 0) * power;
				power <<= 1;
			}
			first = String.valueOf((char) bits);
			break;
		case 2 :
			return "";
		default :
			break;
		}
		// This leaves numBits 3, enlargeIn 4 and dictSize 4, the state compress reaches after
		// writing its first literal. That write drops enlargeIn from 2 to 0, which resets it to 4
		// and widens codes to 3 bits.
		dictionary.add(3, first);
		w = first;
		builder = new StringBuilder(200);
		builder.append(w);
		while(data.index <= data.string.length()) {
			bits = 0;
			maxpower = Math.pow(2, numBits);
			power = 1;
			while(power != (int) maxpower) {
				resb = data.val & data.position;
				data.position >>= 1;
				if(data.position == 0) {
					data.position = 32768;
					data.val = data.string.charAt(data.index++);
				}
				bits |= (resb > 0 ? 1 : 0) * power;
				power <<= 1;
			}

			switch (c = bits) {
			case 0 :
				bits = 0;
				maxpower = Math.pow(2, 8);
				power = 1;
				while(power != (int) maxpower) {
					resb = data.val & data.position;
					data.position >>= 1;
					if(data.position == 0) {
						data.position = 32768;
						data.val = data.string.charAt(data.index++);
					}
					bits |= (resb > 0 ? 1 : 0) * power;
					power <<= 1;
				}
				// The new literal becomes the current code, so the lookup below finds it at
				// dictSize - 1.
				dictionary.add(dictSize++, String.valueOf((char) bits));
				c = dictSize - 1;
				enlargeIn--;
				break;
			case 1 :
				bits = 0;
				maxpower = Math.pow(2, 16);
				power = 1;
				while(power != (int) maxpower) {
					resb = data.val & data.position;
					data.position >>= 1;
					if(data.position == 0) {
						data.position = 32768;
						data.val = data.string.charAt(data.index++);
					}
					bits |= (resb > 0 ? 1 : 0) * power;
					power <<= 1;
				}
				dictionary.add(dictSize++, String.valueOf((char) bits));
				c = dictSize - 1;
				enlargeIn--;
				break;
			case 2 :
				return builder.toString();
			default :
				break;
			}

			if((int) enlargeIn == 0) {
				enlargeIn = Math.pow(2, numBits);
				numBits++;
			}

			// A code equal to dictSize names the entry about to be added, which must be w plus its
			// own first char. Example: "aaa" compresses to literal a then code 4; with only
			// entries 0 to 3 known, code 4 decodes as "a" + 'a' = "aa". Any larger code yields
			// null.
			if(dictionary.size() > c && dictionary.get(c) != null) {
				entry = dictionary.get(c);
			}
			else {
				if(c == dictSize) {
					entry = w + w.charAt(0);
				}
				else {
					return null;
				}
			}
			builder.append(entry);

			// Add w+entry[0] to the dictionary.
			dictionary.add(dictSize++, w + entry.charAt(0));
			enlargeIn--;

			w = entry;

			if((int) enlargeIn == 0) {
				enlargeIn = Math.pow(2, numBits);
				numBits++;
			}
		}
		return "";
	}

}
