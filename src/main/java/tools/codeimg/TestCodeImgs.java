/*
 * Round-trips sample data through the image helpers: a Code 39 barcode drawn by Barcode2 is
 * decoded by the ZXing-based Barcode, then a non-ASCII QR message is encoded and decoded by
 * QRCode, printing each result.
 */
package tools.codeimg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

import tools.Tools;

public class TestCodeImgs {

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		String message = "1234567890123456";
		try {
			// The /garbage directory must already exist; the timestamp in the name keeps runs made
			// in different seconds from overwriting each other.
			File file = new File("/garbage/test_b1_" + Tools.normalizeDate(new Date(), "yyyyMMddHHmmss") + ".png");
			FileOutputStream fos = new FileOutputStream(file);
			Barcode2 b2 = new Barcode2();
			b2.gen_barcode_code39(message, fos);
			// Closed before reading so the PNG is fully on disk.
			fos.close();

			FileInputStream fis = new FileInputStream(file);
			Barcode b1 = new Barcode();
			String result = b1.parse_barcode_code39(fis);
			fis.close();
			System.out.println("result=" + result);

			message = "小華我愛妳";
			file = new File("/garbage/test_q1_" + Tools.normalizeDate(new Date(), "yyyyMMddHHmmss") + ".png");
			fos = new FileOutputStream(file);
			QRCode q1 = new QRCode();
			q1.gen_qrcode(message, fos);
			fos.close();

			fis = new FileInputStream(file);

			result = q1.parse_qrcode(fis);
			fis.close();
			System.out.println("result=" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
