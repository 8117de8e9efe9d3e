/*
 * Bindings installed in the singleton component. Every @Singleton provider here is built once and
 * then shared. Two OkHttp clients exist: the unqualified one carries AuthTokenInterceptor, and the
 * NoAuth-named one has no interceptor. Each Retrofit service is created by the private retrofit
 * helper on one of these clients, all against one base URL. The Room database is a singleton that
 * DAOs are read from on request. Repositories are assembled from those services, DAOs and the
 * application context.
 */
package com.evvivio.android.di

import android.content.Context
import androidx.room.Room
import com.evvivio.android.data.auth.AuthTokenInterceptor
import com.evvivio.android.data.local.EvvivioDatabase
import com.evvivio.android.data.local.dao.ArticleDao
import com.evvivio.android.data.local.dao.ArticleSummaryDao
import com.evvivio.android.data.local.dao.ReadStatusCacheDao
import com.evvivio.android.data.local.dao.RssFeedDao
import com.evvivio.android.data.remote.AuthApiService
import com.evvivio.android.data.remote.DailySelectionApiService
import com.evvivio.android.data.remote.ImageApiService
import com.evvivio.android.data.remote.InvitationApiService
import com.evvivio.android.data.remote.PaymentApiService
import com.evvivio.android.data.remote.RankingApiService
import com.evvivio.android.data.remote.ReadingApiService
import com.evvivio.android.data.remote.RssService
import com.evvivio.android.data.remote.UserApiService
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.data.repository.AuthRepositoryImpl
import com.evvivio.android.data.repository.DailySelectionRepository
import com.evvivio.android.data.repository.InvitationRepository
import com.evvivio.android.data.repository.PaymentRepository
import com.evvivio.android.data.repository.PaymentRepositoryImpl
import com.evvivio.android.data.repository.ReadStatusCacheRepository
import com.evvivio.android.data.repository.ReadingRepository
import com.evvivio.android.data.repository.RssRepository
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 应用级依赖：网络客户端、Retrofit 服务、数据库与各仓库。
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /** Retrofit 服务的根地址；与 AuthTokenRefresher.REFRESH_URL 同主机。 */
    private const val BASE_URL = "https://reader.example/"

    /**
     * A new Retrofit instance is built for each service, but all share the base URL and Gson
     * conversion. The client argument decides whether requests carry the access token.
     */
    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /** 带令牌的客户端：AuthTokenInterceptor 附加并续期访问令牌。 */
    @Provides
    @Singleton
    fun provideOkHttpClient(authTokenInterceptor: AuthTokenInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(authTokenInterceptor)
            .build()

    /** 不带令牌的客户端：登录、注册、验证码与令牌刷新用。 */
    @Provides
    @Singleton
    @Named("NoAuth")
    fun provideNoAuthOkHttpClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    /**
     * The unqualified AuthApiService uses the token client, so its calls go out with the signed-in
     * user's token.
     */
    @Provides
    @Singleton
    fun provideAuthApiService(okHttpClient: OkHttpClient): AuthApiService =
        retrofit(okHttpClient).create(AuthApiService::class.java)

    /**
     * Same interface bound under NoAuth on the tokenless client. The qualifier is what keeps
     * Dagger from treating the two bindings as one.
     */
    @Provides
    @Singleton
    @Named("NoAuth")
    fun provideNoAuthApiService(@Named("NoAuth") okHttpClient: OkHttpClient): AuthApiService =
        retrofit(okHttpClient).create(AuthApiService::class.java)

    /**
     * This and the service bindings that follow, through DailySelectionApiService, all use the
     * token-carrying client.
     */
    @Provides
    @Singleton
    fun provideUserApiService(okHttpClient: OkHttpClient): UserApiService =
        retrofit(okHttpClient).create(UserApiService::class.java)

    @Provides
    @Singleton
    fun provideImageApiService(okHttpClient: OkHttpClient): ImageApiService =
        retrofit(okHttpClient).create(ImageApiService::class.java)

    @Provides
    @Singleton
    fun providePaymentApiService(okHttpClient: OkHttpClient): PaymentApiService =
        retrofit(okHttpClient).create(PaymentApiService::class.java)

    @Provides
    @Singleton
    fun provideInvitationApiService(okHttpClient: OkHttpClient): InvitationApiService =
        retrofit(okHttpClient).create(InvitationApiService::class.java)

    @Provides
    @Singleton
    fun provideRankingApiService(okHttpClient: OkHttpClient): RankingApiService =
        retrofit(okHttpClient).create(RankingApiService::class.java)

    @Provides
    @Singleton
    fun provideReadingApiService(okHttpClient: OkHttpClient): ReadingApiService =
        retrofit(okHttpClient).create(ReadingApiService::class.java)

    @Provides
    @Singleton
    fun provideDailySelectionApiService(okHttpClient: OkHttpClient): DailySelectionApiService =
        retrofit(okHttpClient).create(DailySelectionApiService::class.java)

    /**
     * Feed downloads use the token client as well, so AuthTokenInterceptor also sees every RSS
     * request.
     */
    @Provides
    @Singleton
    fun provideRssService(okHttpClient: OkHttpClient): RssService = RssService(okHttpClient)

    /**
     * This shared Gson is for injection. GsonConverterFactory.create() in the retrofit helper
     * makes its own.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * With fallbackToDestructiveMigration, a schema version change with no migration path drops
     * and recreates the tables, losing stored feeds, articles, favourites and summaries.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): EvvivioDatabase =
        Room.databaseBuilder(context, EvvivioDatabase::class.java, "evvivio.db")
            .fallbackToDestructiveMigration()
            .build()

    /**
     * DAO bindings are unscoped, so each injection asks the singleton database again.
     */
    @Provides
    fun provideRssFeedDao(database: EvvivioDatabase): RssFeedDao = database.rssFeedDao()

    @Provides
    fun provideArticleDao(database: EvvivioDatabase): ArticleDao = database.articleDao()

    @Provides
    fun provideReadStatusCacheDao(database: EvvivioDatabase): ReadStatusCacheDao =
        database.readStatusCacheDao()

    @Provides
    fun provideArticleSummaryDao(database: EvvivioDatabase): ArticleSummaryDao =
        database.articleSummaryDao()

    /**
     * Receives both AuthApiService bindings: the token-carrying default and the NoAuth one.
     */
    @Provides
    @Singleton
    fun provideAuthRepository(
        authApiService: AuthApiService,
        @Named("NoAuth") noAuthApiService: AuthApiService,
        @ApplicationContext context: Context
    ): AuthRepository = AuthRepositoryImpl(authApiService, noAuthApiService, context)

    /**
     * The application context, not an activity's, is what RssRepository uses to open the
     * default-feed asset.
     */
    @Provides
    @Singleton
    fun provideRssRepository(
        @ApplicationContext context: Context,
        rssFeedDao: RssFeedDao,
        articleDao: ArticleDao,
        rssService: RssService
    ): RssRepository = RssRepository(context, rssFeedDao, articleDao, rssService)

    @Provides
    @Singleton
    fun provideReadStatusCacheRepository(readStatusCacheDao: ReadStatusCacheDao): ReadStatusCacheRepository =
        ReadStatusCacheRepository(readStatusCacheDao)

    /**
     * This depends on AuthRepository, so Dagger builds that singleton first when this one is first
     * requested.
     */
    @Provides
    @Singleton
    fun provideReadingRepository(api: ReadingApiService, authRepository: AuthRepository): ReadingRepository =
        ReadingRepository(api, authRepository)

    /**
     * Shares the same AuthRepository singleton that ReadingRepository receives.
     */
    @Provides
    @Singleton
    fun providePaymentRepository(
        paymentApiService: PaymentApiService,
        authRepository: AuthRepository,
        @ApplicationContext context: Context
    ): PaymentRepository = PaymentRepositoryImpl(paymentApiService, authRepository, context)

    @Provides
    @Singleton
    fun provideInvitationRepository(
        invitationApiService: InvitationApiService,
        @ApplicationContext context: Context
    ): InvitationRepository = InvitationRepository(invitationApiService, context)

    /**
     * Built on the token-carrying DailySelectionApiService.
     */
    @Provides
    @Singleton
    fun provideDailySelectionRepository(apiService: DailySelectionApiService): DailySelectionRepository =
        DailySelectionRepository(apiService)
}
