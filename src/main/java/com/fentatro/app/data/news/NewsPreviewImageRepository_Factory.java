/*
 * Uses the same no-dependency pattern for NewsPreviewImageRepository: create() hands out one
 * shared factory, and both get() and newInstance() construct a new repository on every call.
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
public final class NewsPreviewImageRepository_Factory implements Factory<NewsPreviewImageRepository> {
  @Override
  public NewsPreviewImageRepository get() {
    return newInstance();
  }

  public static NewsPreviewImageRepository_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static NewsPreviewImageRepository newInstance() {
    return new NewsPreviewImageRepository();
  }

  // The single factory is built lazily when INSTANCE is first read, so every create() call returns
  // that same object.
  private static final class InstanceHolder {
    static final NewsPreviewImageRepository_Factory INSTANCE = new NewsPreviewImageRepository_Factory();
  }
}
