package io.nekohasekai.sagernet.aidl;

import io.nekohasekai.sagernet.aidl.ISagerNetServiceCallback;

interface ISagerNetService {
  /** The service's BaseService.State, as its ordinal. */
  int getState();
  void registerCallback(in ISagerNetServiceCallback cb);
  void unregisterCallback(in ISagerNetServiceCallback cb);
}
