package com.dalsatro.freevipvpn.utils

import android.content.pm.ApplicationInfo
import android.widget.ImageView

import com.bumptech.glide.Glide

object Images {
	/**
	 * Load an image to an ImageView
	 *
	 * @param imageView        image view instance
	 * @param applicationInfo  app info
	 */
	fun loadImageFromAppInfo(imageView: ImageView, applicationInfo: ApplicationInfo) {
		// The ApplicationInfo itself is the Glide model, and the request is scoped to the image
		// view's context.
		Glide.with(imageView.context)
			.load(applicationInfo)
			.into(imageView)
	}
}
