/*
 * Builds QR code PNGs with ZXing and decodes QR text from an image stream. Size, character set,
 * quiet-zone margin and error-correction level live in instance fields that gen_qrcode reads on
 * each call, while parse_qrcode ignores them and relies on the decoder.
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
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class QRCode {
	/**
	 * Requested pixel size; ZXing scales modules by a whole factor and centres the symbol in white
	 * padding, so the image is at least this large.
	 */
	private int QRheight = 240;
	private int QRwidth = 240;
	private String char_enc = "utf-8";
	/**
	 * Quiet zone width in QR modules, not pixels, added on each side before scaling.
	 */
	private int margin = 0;
	private ErrorCorrectionLevel quality = ErrorCorrectionLevel.M;
	/**
	 * Shorthand aliases for the four ZXing error-correction levels, for use with setQuality.
	 */
	public static final ErrorCorrectionLevel high = ErrorCorrectionLevel.H;
	public static final ErrorCorrectionLevel qualified = ErrorCorrectionLevel.Q;
	public static final ErrorCorrectionLevel medium = ErrorCorrectionLevel.M;
	public static final ErrorCorrectionLevel low = ErrorCorrectionLevel.L;

	/**
	 * 產生條碼圖片
	 * 
	 * @param message
	 * @param os
	 * @throws Exception
	 */
	public void gen_qrcode(String message, OutputStream os) throws Exception {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, char_enc);

		// 預設0
		// 代碼前後的避靜區(quiet zone)空白
		hints.put(EncodeHintType.MARGIN, margin);

		// 容錯等級
		hints.put(EncodeHintType.ERROR_CORRECTION, quality);

		// The message is encoded in char_enc; a higher quality level stores more recovery data, so
		// a long message needs a larger symbol or fails with a WriterException.
		BitMatrix bm = (new QRCodeWriter()).encode(message, BarcodeFormat.QR_CODE, QRwidth, QRheight, hints);

		MatrixToImageWriter.writeToStream(bm, "PNG", os);
	}

	/**
	 * 解析條碼圖片
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public String parse_qrcode(InputStream is) throws Exception {
		BufferedImage image = ImageIO.read(is);
		// Packed ARGB pixels with a stride equal to the width, as RGBLuminanceSource expects.
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());

		LuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);

		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

		QRCodeReader reader = new QRCodeReader();
		Result r = reader.decode(bitmap);
		return r.getText();
	}

	public int getQRheight() {
		return QRheight;
	}

	public void setQRheight(int qRheight) {
		QRheight = qRheight;
	}

	public int getQRwidth() {
		return QRwidth;
	}

	public void setQRwidth(int qRwidth) {
		QRwidth = qRwidth;
	}

	public String getChar_enc() {
		return char_enc;
	}

	public void setChar_enc(String char_enc) {
		// A null argument is ignored and the previous encoding is kept, so gen_qrcode never puts
		// null into the hints.
		if (char_enc != null) {
			this.char_enc = char_enc;
		}
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public ErrorCorrectionLevel getQuality() {
		return quality;
	}

	public void setQuality(ErrorCorrectionLevel quality) {
		// Null is ignored, keeping the previous level, which is M unless changed.
		if (quality != null) {
			this.quality = quality;
		}
	}

}
