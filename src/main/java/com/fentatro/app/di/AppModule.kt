/*
 * Hilt module that builds the app's singleton networking, database and interface bindings. Four
 * OkHttp clients come out of it: the unqualified API client, an SSE client derived from it, and
 * named image and weather clients. Retrofit is built on the API client and the shared Gson, and
 * ApiService and BriefSnapshotApi are both created from that one Retrofit. One Room database
 * supplies every DAO. The remaining providers hand out concrete classes under domain interfaces,
 * so consumers inject only the interface. The top-level helpers above the module are used only by
 * the image client.
 */
package com.fentatro.app.di

import android.content.Context
import androidx.room.Room
import com.fentatro.app.data.agent.AgentRepository
import com.fentatro.app.data.agent.BackendAgentRepository
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.BriefSnapshotApi
import com.fentatro.app.data.auth.ApiAccessTokenInterceptor
import com.fentatro.app.data.auth.AuthTokenStore
import com.fentatro.app.data.auth.ImageCredentialBoundaryInterceptor
import com.fentatro.app.data.auth.RefreshAuthenticator
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.chat.entities.DailyQuestionDao
import com.fentatro.app.data.chat.entities.OpenLoopDao
import com.fentatro.app.data.chat.entities.ProfileDao
import com.fentatro.app.data.learning.StudyDao
import com.fentatro.app.data.network.StandInRedirectInterceptor
import com.fentatro.app.data.news.PublicNewsArticleDns
import com.fentatro.app.data.projects.ProjectDao
import com.fentatro.app.domain.brief.AccountScopedWorkCanceller
import com.fentatro.app.domain.brief.AndroidBriefSnapshotSource
import com.fentatro.app.domain.brief.BriefSnapshotRateLimiter
import com.fentatro.app.domain.brief.BriefSnapshotSource
import com.fentatro.app.domain.brief.BriefSnapshotUploadStampStore
import com.fentatro.app.domain.brief.BriefSnapshotWorkController
import com.fentatro.app.domain.brief.FiveMinuteBriefSnapshotRateLimiter
import com.fentatro.app.domain.brief.SharedPreferencesBriefSnapshotUploadStampStore
import com.fentatro.app.domain.reminders.ReminderStore
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.net.Proxy
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit


/**
 * Prefers modern image formats in order, with any other type accepted at lower weight q=0.8.
 */
internal const val DEFAULT_IMAGE_ACCEPT_HEADER =
    "image/avif,image/webp,image/apng,image/*,*/*;q=0.8"

/**
 * Keeps a caller's Accept value only when it has non-whitespace text, e.g. "image/png" stays while
 * null or "  " becomes the default.
 */
internal fun defaultImageAcceptHeader(existing: String?): String {
    return existing?.takeIf { it.isNotBlank() } ?: DEFAULT_IMAGE_ACCEPT_HEADER
}

/**
 * Resolves hosts through PublicNewsArticleDns and connects directly, ignoring any system proxy, so
 * image traffic does not go through a configured proxy.
 */
internal fun OkHttpClient.Builder.withPublicImageNetworkBoundary(): OkHttpClient.Builder =
    dns(PublicNewsArticleDns)
        .proxy(Proxy.NO_PROXY)

/**
 * Singleton bindings. The own backend's base URL is chosen in one place, [apiBaseUrl]
 * (ApiBaseUrl.kt), which Retrofit, the clients below, ChatSseClient and RefreshAuthenticator read.
 * Every client ends with StandInRedirectInterceptor, which sends all traffic to the local
 * stand-in (stubs/) when the `fentatro.standin` setting is present.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    // One Gson instance, reused by Retrofit for every API call.
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    // The unqualified client; Retrofit and the SSE client both build on it.
    @Provides
    @Singleton
    fun provideOkHttp(
        tokenStore: TokenStore,
        refreshAuthenticator: RefreshAuthenticator,
    ): OkHttpClient = apiOkHttpClient(tokenStore, refreshAuthenticator)

    /**
     * Shares the API client's connections and interceptors; a streamed reply may pause for long
     * between events, so reads wait longer.
     */
    @Provides
    @Singleton
    @Named("sseOkHttp")
    fun provideSseOkHttp(okHttp: OkHttpClient): OkHttpClient = okHttp.newBuilder()
        .readTimeout(SSE_READ_TIMEOUT_MINUTES, TimeUnit.MINUTES)
        .build()

    /**
     * Loads images from anywhere public; API credentials go only to the API origin and are
     * stripped from requests to any other.
     */
    @Provides
    @Singleton
    @Named("imageOkHttp")
    fun provideImageOkHttp(
        tokenStore: TokenStore,
        refreshAuthenticator: RefreshAuthenticator,
    ): OkHttpClient = OkHttpClient.Builder()
        .withPublicImageNetworkBoundary()
        .addInterceptor { chain ->
            val request = chain.request()
            chain.proceed(
                request.newBuilder().header("Accept", defaultImageAcceptHeader(request.header("Accept"))).build(),
            )
        }
        .addInterceptor(ApiAccessTokenInterceptor(tokenStore, apiBaseUrl()))
        .addInterceptor(ImageCredentialBoundaryInterceptor(tokenStore, apiBaseUrl()))
        .addInterceptor(StandInRedirectInterceptor)
        .authenticator(StandInRedirectInterceptor.authenticator(refreshAuthenticator))
        .build()

    /**
     * For third-party public services (weather, currency rates, Wikimedia); carries no credentials.
     */
    @Provides
    @Singleton
    @Named("weatherOkHttp")
    fun provideWeatherOkHttp(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(StandInRedirectInterceptor)
        .build()

    // Takes the unqualified API client, not any of the named ones.
    @Provides
    @Singleton
    fun provideRetrofit(okHttp: OkHttpClient, gson: Gson): Retrofit = apiRetrofit(okHttp, gson)

    // Both API interfaces come from the same Retrofit, so they share its base URL, client and
    // Gson.
    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)

    @Provides
    @Singleton
    fun provideBriefSnapshotApi(retrofit: Retrofit): BriefSnapshotApi = retrofit.create(BriefSnapshotApi::class.java)

    // Exposes the injected TokenStore object itself under AuthTokenStore, so both types refer to
    // the same token state.
    @Provides
    @Singleton
    fun provideAuthTokenStore(tokenStore: TokenStore): AuthTokenStore = tokenStore

    // Built once per process under DATABASE_NAME; the DAO providers below all read from this
    // instance.
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): AppDatabase =
        Room.databaseBuilder(context, AppDatabase::class.java, DATABASE_NAME).build()

    // DAO providers are unscoped, so each injection asks the singleton database for its DAO again.
    @Provides
    fun provideChatDao(database: AppDatabase): ChatDao = database.chatDao()

    @Provides
    fun provideProfileDao(database: AppDatabase): ProfileDao = database.profileDao()

    @Provides
    fun provideOpenLoopDao(database: AppDatabase): OpenLoopDao = database.openLoopDao()

    @Provides
    fun provideProjectDao(database: AppDatabase): ProjectDao = database.projectDao()

    @Provides
    fun provideStudyDao(database: AppDatabase): StudyDao = database.studyDao()

    @Provides
    fun provideDailyQuestionDao(database: AppDatabase): DailyQuestionDao = database.dailyQuestionDao()

    // Consumers of BriefSnapshotSource receive AndroidBriefSnapshotSource.
    @Provides
    @Singleton
    fun provideBriefSnapshotSource(source: AndroidBriefSnapshotSource): BriefSnapshotSource = source

    // The rate limiter below reads and writes its timestamps through this bound store.
    @Provides
    @Singleton
    fun provideBriefSnapshotUploadStampStore(
        store: SharedPreferencesBriefSnapshotUploadStampStore,
    ): BriefSnapshotUploadStampStore = store

    // The limiter wraps the stamp store, so its upload decisions depend on the stored last-upload
    // time.
    @Provides
    @Singleton
    fun provideBriefSnapshotRateLimiter(store: BriefSnapshotUploadStampStore): BriefSnapshotRateLimiter =
        FiveMinuteBriefSnapshotRateLimiter(store)

    // Internal functions get mangled JVM names; @JvmName fixes a plain name for the generated code
    // that calls this provider.
    @Provides
    @Singleton
    @JvmName("provideAccountScopedWorkCanceller")
    internal fun provideAccountScopedWorkCanceller(
        controller: BriefSnapshotWorkController,
    ): AccountScopedWorkCanceller = controller

    // CalendarRepository doubles as the ReminderStore implementation.
    @Provides
    @Singleton
    fun provideReminderStore(calendarRepository: CalendarRepository): ReminderStore = calendarRepository

    // AgentRepository consumers receive BackendAgentRepository.
    @Provides
    @Singleton
    fun provideAgentRepository(repository: BackendAgentRepository): AgentRepository = repository

    // Five minutes, far above OkHttp's default 10-second read timeout, so quiet gaps in a stream
    // do not fail the read.
    private const val SSE_READ_TIMEOUT_MINUTES = 5L
    // Changing this name makes Room open a different database file.
    private const val DATABASE_NAME = "vitalik.db"
}
