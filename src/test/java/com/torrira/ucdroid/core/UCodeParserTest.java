/*
 * Checks that UCode builds from hex text and bytes, and that UCodeParser turns each input form
 * into the same 32-digit value, status 1, while text with no ucode leaves status 2 and no UCode.
 */
package com.torrira.ucdroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UCodeParserTest {
	private static final String HEX = "00001C000000000000010000000ABCDE";

	@Test
	public void plainUcodeAcceptsPrefixAndRejectsBadDigitsOrLength() throws Exception {
		// Lower-case input with the "ucode:" prefix comes back upper-case and without the prefix.
		assertEquals(HEX, new UCode("ucode:" + HEX.toLowerCase()).toString());
		assertEquals(new UCode(HEX), new UCode(new UCode(HEX).getBytes()));
		// Three rejections: 30 digits (the first two dropped), a non-hex G, and null, each of
		// which must throw UCodeException.
		for (String bad : new String[] {HEX.substring(2), HEX.replace('A', 'G'), null}) {
			try {
				new UCode(bad);
				fail("accepted " + bad);
			} catch (UCodeException expected) {
				// rejected
			}
		}
	}

	@Test
	public void parsesEveryInputForm() {
		String[] inputs = {
				"X-UIDC-UCODE=" + HEX + ",X-UIDC-SIGNATURE=abc",
				"https://rs.vendor.example/cgi-bin/gw?X-UIDC-UCODE=" + HEX,
				"https://kokosil.example/t/ucode/" + HEX,
				"https://kokosil.example/t/u64/AAAcAAAAAAAAAQAAAAq83g",
		};
		for (String input : inputs) {
			UCodeParser parser = new UCodeParser(input);
			assertEquals(input, 1, parser.getStatus());
			assertEquals(input, HEX, parser.getUcode().toString());
		}
	}

	@Test
	public void textThatIsNoUcodeStaysUnparsed() {
		for (String input : new String[] {"hello world", "https://example.com/page", "X-UIDC-UCODE=12",
				"https://kokosil.example/t/u64/A"}) {
			UCodeParser parser = new UCodeParser(input);
			assertEquals(input, 2, parser.getStatus());
			assertNull(parser.getUcode());
			assertEquals(2, parser.resolve());
		}
	}
}
