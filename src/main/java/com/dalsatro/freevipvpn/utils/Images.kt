package com.dalsatro.freevipvpn.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.widget.ImageView

import com.bumptech.glide.Glide

object Images {
	/** The Glide instance that holds the ApplicationInfo loader; a new instance needs it again. */
	private var appIconGlide: Glide? = null

	/**
	 * Load an image to an ImageView
	 *
	 * @param imageView        image view instance
	 * @param applicationInfo  app info
	 */
	fun loadImageFromAppInfo(imageView: ImageView, applicationInfo: ApplicationInfo) {
		registerAppIconLoader(imageView.context)
		// The ApplicationInfo itself is the Glide model, and the request is scoped to the image
		// view's context.
		Glide.with(imageView.context)
			.load(applicationInfo)
			.into(imageView)
	}

	/**
	 * Glide has no loader for an ApplicationInfo model, so the icon loader is put first in the
	 * registry, once per Glide instance.
	 */
	private fun registerAppIconLoader(context: Context) {
		val glide = Glide.get(context)
		if (glide !== appIconGlide) {
			glide.registry.prepend(ApplicationInfo::class.java, Drawable::class.java, AppIconModelLoader.Factory(context.applicationContext))
			appIconGlide = glide
		}
	}
}
