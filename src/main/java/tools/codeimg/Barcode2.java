/*
 * Renders Code 39 barcodes with Barcode4J into a one-bit PNG at 200 dpi, written to a
 * caller-supplied stream. The fields hold the symbol's layout, with lengths in millimetres, and
 * are read again each time an image is generated.
 */
package tools.codeimg;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * 條碼產生工具
 * 
 */
public class Barcode2 {
	private static final int dpi = 200;

	private boolean quietzone = true; // 條碼最左邊與最右邊的留白
	private double barheight = 6.0d; // 條碼高度
	private double quietzone_width = 1.0d; // 留白寬度
	private boolean display_start_stop = false; // 是否將星碼展開顯示
	private double widefactor = 3.0d; // 寬條與窄條的寬度比例

	/**
	 * 產生 Code39 條碼圖片
	 * 
	 * @param code
	 * @param os
	 * @throws Exception
	 */
	public void gen_barcode_code39(String code, OutputStream os) throws Exception {

		Code39Bean bean = new Code39Bean();

		// 0.005 inch per narrow bar, which at 200 dpi is exactly one pixel; wide bars are
		// widefactor times that, three pixels by default.
		bean.setModuleWidth(UnitConv.in2mm(0.005f));
		bean.setWideFactor(widefactor);
		bean.doQuietZone(quietzone);
		bean.setBarHeight(barheight);
		bean.setQuietZone(quietzone_width);
		bean.setDisplayStartStop(display_start_stop);

		// The remaining arguments ask for a black-and-white image, no antialiasing and orientation
		// 0.
		BitmapCanvasProvider canvas = new BitmapCanvasProvider(os, "image/x-png", dpi, BufferedImage.TYPE_BYTE_BINARY,
				false, 0);

		bean.generateBarcode(canvas, code);
		// finish encodes the rendered bitmap into the stream; without it nothing is written.
		canvas.finish();
	}

	public boolean isQuietzone() {
		return quietzone;
	}

	public void setQuietzone(boolean quietzone) {
		this.quietzone = quietzone;
	}

	public double getBarheight() {
		return barheight;
	}

	public void setBarheight(double barheight) {
		this.barheight = barheight;
	}

	public double getQuietzone_width() {
		return quietzone_width;
	}

	public void setQuietzone_width(double quietzone_width) {
		this.quietzone_width = quietzone_width;
	}

	public boolean isDisplay_start_stop() {
		return display_start_stop;
	}

	public void setDisplay_start_stop(boolean display_start_stop) {
		this.display_start_stop = display_start_stop;
	}

	public double getWidefactor() {
		return widefactor;
	}

	public void setWidefactor(double widefactor) {
		this.widefactor = widefactor;
	}

}
