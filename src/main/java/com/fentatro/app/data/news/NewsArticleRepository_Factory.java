/*
 * Supplies NewsArticleRepository objects, which take no dependencies, so every create() call
 * returns one shared factory while get() still builds a new repository each time.
 */
package com.fentatro.app.data.news;

import dagger.internal.Factory;

/**
 * Фабрика/провайдер для построения зависимостей, созданных через DI.
 */
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class NewsArticleRepository_Factory implements Factory<NewsArticleRepository> {
  @Override
  public NewsArticleRepository get() {
    return newInstance();
  }

  public static NewsArticleRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NewsArticleRepository newInstance() {
    return new NewsArticleRepository();
  }

  // INSTANCE is created on the first read of this holder, through the JVM's one-time class
  // initialization.
  private static final class InstanceHolder {
    static final NewsArticleRepository_Factory INSTANCE = new NewsArticleRepository_Factory();
  }
}
