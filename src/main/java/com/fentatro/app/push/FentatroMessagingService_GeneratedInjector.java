/*
 * Hook through which the component injects fields into the messaging service.
 */
package com.fentatro.app.push;

public interface FentatroMessagingService_GeneratedInjector {
  void injectFentatroMessagingService(FentatroMessagingService fentatroMessagingService);
}
