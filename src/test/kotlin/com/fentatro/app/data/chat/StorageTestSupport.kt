package com.fentatro.app.data.chat

import android.content.Context
import androidx.room.Room
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.UserDto
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.AppDatabase
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Room on Robolectric's SQLite, kept in memory, with queries allowed on the test thread. */
fun inMemoryDatabase(context: Context): AppDatabase =
    Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)
        .allowMainThreadQueries()
        .build()

/** The app's Retrofit interface against [baseUrl], on a plain client. */
fun apiService(baseUrl: String, gson: Gson = Gson()): ApiService =
    Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(OkHttpClient())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

/** A token store with a signed-in test account. */
suspend fun signedInTokenStore(context: Context): TokenStore =
    TokenStore(context).also { store ->
        store.clear()
        store.saveTokens("access-1", "refresh-1")
        store.saveUser(UserDto(id = "user-1", email = "user@example.com", displayName = "Тест"))
    }
