/*
 * Stand-in for the native license library liman_sdk: an empty shared library,
 * built into target/libliman_sdk.so, so that the samples' System.loadLibrary
 * finds one. The Java replacement in stubs/com/baroks/liman does all the work.
 */
