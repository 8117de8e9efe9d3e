/*
 * Hilt bindings in the singleton component: @Binds entries alias UserRepository and
 * RankingRepository to their Impl classes, and the companion constructs UserRankingRepository
 * directly.
 */
package com.evvivio.android.di

import com.evvivio.android.data.repository.RankingRepository
import com.evvivio.android.data.repository.RankingRepositoryImpl
import com.evvivio.android.data.repository.UserRankingRepository
import com.evvivio.android.data.repository.UserRepository
import com.evvivio.android.data.repository.UserRepositoryImpl
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * 仓库接口到实现的绑定。
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class RepositoryModule {

    @Binds
    @Singleton
    abstract fun bindUserRepository(impl: UserRepositoryImpl): UserRepository

    @Binds
    @Singleton
    abstract fun bindRankingRepository(impl: RankingRepositoryImpl): RankingRepository

    companion object {
        @Provides
        fun provideUserRankingRepository(): UserRankingRepository = UserRankingRepository()
    }
}
