/*
 * Round-trips text through the barcode encoder and decoder for several formats, output targets and
 * rotations. It checks that invalid formats, content and logos, and unreadable input to the
 * decoder, raise CssException.
 */
package com.zaldavan.springframework.utils.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zaldavan.springframework.core.common.exception.CssException;
import com.zaldavan.springframework.utils.barcode.CssBarcodeEncoder.Rotation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

class CssBarcodeEncoderTest {

	@Test
	void encodesEachFormatWithLogoAndDecodesFromFileBytesAndStream(@TempDir Path dir) throws Exception {
		CssBarcodeDecoder decoder = new CssBarcodeDecoder();
		// QR with a logo over its middle, written to a file and read back from the file.
		Path logo = dir.resolve("logo.png");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", logo.toFile());
		String img = dir.resolve("qr.png").toString();
		// The image is written to a path and the logo is read from a path, so this exercises the
		// file-based overloads at both ends.
		new CssBarcodeEncoder(CssBarcodeFormat.QR_CODE, "UTF8", 300, 300, 0.2D, 2).encode("二维码 logo", img, logo.toString());
		assertEquals("二维码 logo", decoder.decode(img));
		// QR, PDF_417, AZTEC and a 1D code to bytes or a stream, read back from bytes and a stream.
		String[][] cases = { { "3", "https://example.org/?q=码" }, { "7", "PDF417 text" }, { "10", "aztec text" },
				{ "5", "CODE128-xyz" } };
		for (String[] c : cases) {
			// The format comes from the table as a raw byte code instead of a CssBarcodeFormat
			// constant.
			CssBarcodeEncoder enc = new CssBarcodeEncoder(Byte.parseByte(c[0]), "UTF8", 400, 200, 10);
			enc.setErrorCorrectionLevel(ErrorCorrectionLevel.M);
			// encode(String) returns the image bytes, which the decoder reads directly.
			assertEquals(c[1], decoder.decode(enc.encode(c[1])), "format " + c[0]);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The same content is written as JPEG into a stream, so decoding also has to survive
			// lossy compression.
			enc.encode(c[1], "jpg", os);
			assertEquals(c[1], decoder.decode(new ByteArrayInputStream(os.toByteArray()), true), "format " + c[0]);
		}
	}

	@Test
	void rotatedCodeStillDecodesAndTurnsTheImage() throws Exception {
		CssBarcodeDecoder decoder = new CssBarcodeDecoder();
		CssBarcodeEncoder enc = new CssBarcodeEncoder(CssBarcodeFormat.QR_CODE, "UTF8", 300, 150);
		// setRotation returns the encoder, so one instance is reused across every rotation in
		// turn.
		for (Rotation r : Rotation.values()) {
			byte[] png = enc.setRotation(r).encode("turn " + r);
			assertEquals("turn " + r, decoder.decode(png));
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
			boolean quarter = r == Rotation.TURN_LEFT || r == Rotation.TURN_RIGHT;
			// The code is encoded at 300 by 150, so a quarter turn swaps the sides and the width
			// becomes 150, while the other rotations keep 300.
			assertEquals(quarter ? 150 : 300, image.getWidth(), r.name());
		}
	}

	@Test
	void badInputIsCssException(@TempDir Path dir) throws Exception {
		// The constructor is expected to reject the format code 17.
		assertThrows(CssException.class, () -> new CssBarcodeEncoder((byte) 17));
		// EAN_13 takes digits only; MAXICODE has no writer.
		assertThrows(CssException.class, () -> new CssBarcodeEncoder(CssBarcodeFormat.EAN_13).encode("abc"));
		assertThrows(CssException.class, () -> new CssBarcodeEncoder(CssBarcodeFormat.MAXICODE).encode("abc"));
		// A logo no image reader knows is reported as such.
		CssException logo = assertThrows(CssException.class, () -> new CssBarcodeEncoder(CssBarcodeFormat.QR_CODE)
				.encode("abc", new ByteArrayOutputStream(), new ByteArrayInputStream("not an image".getBytes())));
		assertEquals("生成条形码图形时发生错误:无法读取logo图形", logo.getMessage());
		CssBarcodeDecoder decoder = new CssBarcodeDecoder();
		assertThrows(CssException.class, () -> decoder.decode("not an image".getBytes()));
		// A path to a file that was never created must also fail with CssException.
		assertThrows(CssException.class, () -> decoder.decode(dir.resolve("missing.png").toString()));
	}
}
