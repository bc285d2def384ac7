%module javaupm_rf22

%include "stdint.i"
%include "typemaps.i"

// various.i's BYTE typemap casts to char*, which g++ won't take for uint8_t*
%typemap(jni) uint8_t * "jbyteArray"
%typemap(jtype) uint8_t * "byte[]"
%typemap(jstype) uint8_t * "byte[]"
%typemap(javain) uint8_t * "$javainput"
%typemap(in) uint8_t * { $1 = (uint8_t *) JCALL2(GetByteArrayElements, jenv, $input, 0); }
%typemap(argout) uint8_t * { JCALL3(ReleaseByteArrayElements, jenv, $input, (jbyte *) $1, 0); }
%apply unsigned char *INOUT { uint8_t *len };

%pragma(java) jniclasscode=%{
  static {
    System.loadLibrary("javaupm_rf22");
  }
%}

%{
#include "rf22.hpp"
%}
%include "rf22.hpp"

%inline %{
const char* getVersion() { return VERSION; }
%}
