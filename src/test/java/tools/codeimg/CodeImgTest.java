package tools.codeimg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class CodeImgTest {

	private static ByteArrayInputStream png(ByteArrayOutputStream os) {
		return new ByteArrayInputStream(os.toByteArray());
	}

	@Test
	void code39ImagesFromEitherWriterReadBack() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Barcode b = new Barcode();
		b.setMargin(10);
		b.gen_barcode_code39("ABC-123", os);
		assertEquals("ABC-123", b.parse_barcode_code39(png(os)));
		os = new ByteArrayOutputStream();
		b.setAddstartstop(true);
		b.gen_barcode_code39("ABC-123", os);
		assertEquals("ABC-123", b.parse_barcode_code39(png(os)));

		os = new ByteArrayOutputStream();
		new Barcode2().gen_barcode_code39("XYZ 9", os);
		assertEquals("XYZ 9", b.parse_barcode_code39(png(os)));
	}

	@Test
	void qrCodeReadsBackWithHighCorrection() throws Exception {
		QRCode q = new QRCode();
		q.setQuality(QRCode.high);
		q.setMargin(2);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		q.gen_qrcode("中文 text", os);
		assertEquals("中文 text", q.parse_qrcode(png(os)));
	}

	@Test
	void unreadableImageThrows() throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		new QRCode().gen_qrcode("not a barcode", os);
		assertThrows(com.google.zxing.NotFoundException.class, () -> new Barcode().parse_barcode_code39(png(os)));
	}
}
