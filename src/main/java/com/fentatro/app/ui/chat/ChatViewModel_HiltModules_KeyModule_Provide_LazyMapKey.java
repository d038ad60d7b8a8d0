/*
 * Holds the class-name string that KeyModule uses as ChatViewModel's lazy map key.
 */
package com.fentatro.app.ui.chat;

public final class ChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.fentatro.app.ui.chat.ChatViewModel";
}
