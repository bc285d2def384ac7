# Builds the JNI library into target/; a board build links the real mraa with MRAA=-lmraa
MRAA ?= -Istubs/mraa stubs/mraa/mraa.cxx
VERSION ?= 0
GEN = target/generated-sources/swig/mellatia

target/libjavaupm_rf22.so: src/main/cxx/* stubs/mraa/*
	mkdir -p $(GEN)
	swig -c++ -java -package mellatia -outdir $(GEN) -o target/javaupm_rf22_wrap.cxx src/main/cxx/javaupm_rf22.i
	rm $(GEN)/RF22.java $(GEN)/javaupm_rf22.java
	g++ -shared -fPIC -O2 -DVERSION='"$(VERSION)"' -Isrc/main/cxx -I$(JAVA_HOME)/include \
	  -I$(JAVA_HOME)/include/linux target/javaupm_rf22_wrap.cxx src/main/cxx/rf22.cxx $(MRAA) -o $@
