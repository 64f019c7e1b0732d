package io.nekohasekai.sagernet.aidl;

oneway interface ISagerNetServiceCallback {
  /** state is a BaseService.State ordinal; msg is set when the service stopped on an error. */
  void stateChanged(int state, String profileName, String msg);
}
