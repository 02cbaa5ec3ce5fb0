/*
 * Supplies the graph's Context from its constructor argument and builds one DefaultKeyStorage on
 * top of that Context.
 */
package com.dalsatro.freevipvpn.di

import android.content.Context
import com.dalsatro.freevipvpn.repository.DefaultKeyStorage
import com.dalsatro.freevipvpn.repository.KeyStorage
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class DataModule(private val context: Context) {
    @Provides
    @Singleton
    fun provideKeyStorage(context: Context): KeyStorage {
        return DefaultKeyStorage(context)
    }

    @Provides
    @Singleton
    fun provideContext(): Context {
        return context
    }

    companion object {
        const val DATABASE_NAME = "database.db"
    }
}
