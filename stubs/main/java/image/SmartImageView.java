/*
 * Stand-in for the image.SmartImageView library class, which no package registry serves under
 * this name: an ImageView whose setImageUrl loads the picture in the background through the
 * project's own utils.AsyncLoader (one loader, and so one image cache, for all these views).
 */
package image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import utils.AsyncLoader;

public class SmartImageView extends ImageView {
	private static AsyncLoader loader;

	public SmartImageView(Context context) {
		super(context);
	}

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		if (loader == null) {
			loader = new AsyncLoader();
		}
		// A recycled row must not get the picture it asked for before.
		loader.cancelLoadingForImageView(this);
		loader.downloadImage(url, this);
	}
}
