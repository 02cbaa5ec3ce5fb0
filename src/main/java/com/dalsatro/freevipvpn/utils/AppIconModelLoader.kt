/*
 * Lets Glide load an installed app's icon from its ApplicationInfo. Factory builds the loader on
 * the context's PackageManager; buildLoadData gives Glide a cache key and an IconFetcher, which
 * reads the Drawable from the PackageManager when Glide asks. Every ApplicationInfo is accepted.
 */
package com.dalsatro.freevipvpn.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey

/**
 * Lets Glide take an ApplicationInfo as model: the data is the app's icon from the PackageManager,
 * which Glide's own Drawable decoder passes through.
 */
class AppIconModelLoader(private val packageManager: PackageManager) : ModelLoader<ApplicationInfo, Drawable> {

    override fun buildLoadData(model: ApplicationInfo, width: Int, height: Int, options: Options): ModelLoader.LoadData<Drawable> {
        // The cache key is the package name alone, so two ApplicationInfo objects for the same
        // package share one cached icon.
        return ModelLoader.LoadData(ObjectKey(model.packageName), IconFetcher(packageManager, model))
    }

    override fun handles(model: ApplicationInfo): Boolean = true

    class Factory(private val context: Context) : ModelLoaderFactory<ApplicationInfo, Drawable> {

        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<ApplicationInfo, Drawable> {
            return AppIconModelLoader(context.packageManager)
        }

        override fun teardown() {}
    }

    private class IconFetcher(private val packageManager: PackageManager, private val applicationInfo: ApplicationInfo) : DataFetcher<Drawable> {

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Drawable>) {
            // The icon is read in one blocking call and handed straight to the callback; nothing
            // is opened, so cleanup and cancel have nothing to undo.
            callback.onDataReady(packageManager.getApplicationIcon(applicationInfo))
        }

        override fun cleanup() {}

        override fun cancel() {}

        override fun getDataClass(): Class<Drawable> = Drawable::class.java

        /**
         * LOCAL tells Glide the data came from the device, not the network.
         */
        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
