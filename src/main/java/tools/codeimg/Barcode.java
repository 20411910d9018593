/*
 * Generates Code 39 barcode PNGs with ZXing and reads Code 39 text back from an image stream. The
 * fields set through the setters configure only generation, and parsing reads none of them, so one
 * instance can do both.
 */
package tools.codeimg;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.oned.Code39Writer;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class Barcode {
	/**
	 * Passed to the writer as minimum pixel sizes; ZXing enlarges the image to fit the code, so
	 * the default 0 gives the smallest image that holds it.
	 */
	private int barcodewidth = 0;
	private int barcodeheight = 0;
	private boolean addstartstop;
	private int margin = 0;

	/**
	 * 產生條碼圖片 Code39
	 * 
	 * @param message
	 * @param os
	 * @throws Exception
	 */
	public void gen_barcode_code39(String message, OutputStream os) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

		// 預設0
		// 代碼前後的避靜區(quiet zone)空白
		hints.put(EncodeHintType.MARGIN, margin);

		// Code39: 首尾的 * 由 Code39Writer 自行加上，不放進資料

		BitMatrix bm = (new Code39Writer()).encode(message, BarcodeFormat.CODE_39, barcodewidth, barcodeheight, hints);

		// Writes a black-on-white PNG to the caller's stream, which the caller still has to close.
		MatrixToImageWriter.writeToStream(bm, "PNG", os);
	}

	/**
	 * 解析條碼圖片，只做 Code39
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public String parse_barcode_code39(InputStream is) throws Exception {
		// The stream must hold a format ImageIO can read; otherwise read returns null and getRGB
		// below throws.
		BufferedImage image = ImageIO.read(is);
		// Reads the whole image as packed ARGB ints, row by row with a stride equal to the image
		// width, which is the layout RGBLuminanceSource expects.
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());

		LuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);

		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		Code39Reader reader = new Code39Reader();
		// Throws ZXing's NotFoundException when no Code 39 symbol is found, so callers get an
		// exception rather than null.
		Result r = reader.decode(bitmap);
		return r.getText();
	}

	public int getBarcodewidth() {
		return barcodewidth;
	}

	public void setBarcodewidth(int barcodewidth) {
		this.barcodewidth = barcodewidth;
	}

	public int getBarcodeheight() {
		return barcodeheight;
	}

	public void setBarcodeheight(int barcodeheight) {
		this.barcodeheight = barcodeheight;
	}

	public boolean isAddstartstop() {
		return addstartstop;
	}

	public void setAddstartstop(boolean addstartstop) {
		this.addstartstop = addstartstop;
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

}
