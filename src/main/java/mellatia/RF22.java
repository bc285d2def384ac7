/*
 * Wraps a native RF22 object behind a long handle and forwards its device calls to static methods
 * of javaupm_rf22JNI, passing the handle and, for most calls, the wrapper itself. A public
 * constructor asks the native side to allocate the object and marks the wrapper as its owner.
 * delete, or finalize when the wrapper is collected, frees that object once and then zeroes the
 * handle. The nested ModemConfig wraps a native register set the same way, and setModemRegisters
 * hands its handle to the radio wrapper. ModemConfigChoice is a fixed set of named integer
 * constants: setModemConfig sends a constant's integer across, and swigToEnum maps an integer
 * back.
 */
package mellatia;

public class RF22 {
  /**
   * Address of the native object; 0 means there is none or it was already released. Being
   * transient, it is never carried by Java serialization.
   */
  private transient long cPtr;
  /**
   * True only while this wrapper is responsible for freeing the native object; delete clears it
   * before freeing, so the free happens at most once.
   */
  protected transient boolean swigCMemOwn;

  /**
   * Adopts an existing native handle; with cMemoryOwn false, delete just forgets the pointer and
   * leaves freeing to whoever owns it.
   */
  protected RF22(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.cPtr = cPtr;
  }

  protected static long getCPtr(RF22 obj) {
    // A null wrapper yields 0 rather than throwing, so callers can pass optional wrappers straight
    // through.
    return (obj == null) ? 0L : obj.cPtr;
  }

  /**
   * Runs delete when the collector reclaims the wrapper, so a forgotten delete still releases
   * owned memory; after an explicit delete the handle is already 0 and this does nothing.
   */
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized and repeatable, so a manual call racing the finalizer cannot free twice: on an
   * owned wrapper the first call frees and zeroes, and a second call sees 0 and returns.
   */
  public synchronized void delete() {
    if(this.cPtr != 0L) {
      if(this.swigCMemOwn) {
        this.swigCMemOwn = false;
        javaupm_rf22JNI.delete_RF22(this.cPtr);
      }

      // Cleared whether or not the memory was owned, so later calls hand 0 to the native side
      // instead of a stale address.
      this.cPtr = 0L;
    }

  }

  /**
   * Each public constructor calls a distinct native factory matching how many arguments were
   * given, and claims ownership of the result; the shorter overloads reach factories that take
   * fewer arguments.
   */
  public RF22(int slaveSelectPin, int interruptPin, int spiBus) {
    this(javaupm_rf22JNI.new_RF22__SWIG_0(slaveSelectPin, interruptPin, spiBus), true);
  }

  public RF22(int slaveSelectPin, int interruptPin) {
    this(javaupm_rf22JNI.new_RF22__SWIG_1(slaveSelectPin, interruptPin), true);
  }

  public RF22(int slaveSelectPin) {
    this(javaupm_rf22JNI.new_RF22__SWIG_2(slaveSelectPin), true);
  }

  public RF22() {
    this(javaupm_rf22JNI.new_RF22__SWIG_3(), true);
  }

  /**
   * Like every instance method below, passes the handle to address the native object and the
   * wrapper itself, which keeps the wrapper reachable until the native call returns.
   */
  public short init() {
    return javaupm_rf22JNI.RF22_init(this.cPtr, this);
  }

  public void reset() {
    javaupm_rf22JNI.RF22_reset(this.cPtr, this);
  }

  /**
   * Register numbers and values cross as short, which holds 0 to 255 unsigned, where a Java byte
   * would turn 0xFF into -1.
   */
  public short spiRead(short reg) {
    return javaupm_rf22JNI.RF22_spiRead(this.cPtr, this, reg);
  }

  public void spiWrite(short reg, short val) {
    javaupm_rf22JNI.RF22_spiWrite(this.cPtr, this, reg, val);
  }

  /**
   * Results land in dest itself, since Java passes arrays by reference; nothing is returned.
   */
  public void spiBurstRead(short reg, byte[] dest, short len) {
    javaupm_rf22JNI.RF22_spiBurstRead(this.cPtr, this, reg, dest, len);
  }

  public void spiBurstWrite(short reg, byte[] src, short len) {
    javaupm_rf22JNI.RF22_spiBurstWrite(this.cPtr, this, reg, src, len);
  }

  public short statusRead() {
    return javaupm_rf22JNI.RF22_statusRead(this.cPtr, this);
  }

  /**
   * The adcRead overloads drop trailing arguments one at a time, each reaching its own native
   * entry point, down to the no-argument form.
   */
  public short adcRead(short adcsel, short adcref, short adcgain, short adcoffs) {
    return javaupm_rf22JNI.RF22_adcRead__SWIG_0(this.cPtr, this, adcsel, adcref, adcgain, adcoffs);
  }

  public short adcRead(short adcsel, short adcref, short adcgain) {
    return javaupm_rf22JNI.RF22_adcRead__SWIG_1(this.cPtr, this, adcsel, adcref, adcgain);
  }

  public short adcRead(short adcsel, short adcref) {
    return javaupm_rf22JNI.RF22_adcRead__SWIG_2(this.cPtr, this, adcsel, adcref);
  }

  public short adcRead(short adcsel) {
    return javaupm_rf22JNI.RF22_adcRead__SWIG_3(this.cPtr, this, adcsel);
  }

  public short adcRead() {
    return javaupm_rf22JNI.RF22_adcRead__SWIG_4(this.cPtr, this);
  }

  public short temperatureRead(short tsrange, short tvoffs) {
    return javaupm_rf22JNI.RF22_temperatureRead__SWIG_0(this.cPtr, this, tsrange, tvoffs);
  }

  public short temperatureRead(short tsrange) {
    return javaupm_rf22JNI.RF22_temperatureRead__SWIG_1(this.cPtr, this, tsrange);
  }

  public short temperatureRead() {
    return javaupm_rf22JNI.RF22_temperatureRead__SWIG_2(this.cPtr, this);
  }

  public int wutRead() {
    return javaupm_rf22JNI.RF22_wutRead(this.cPtr, this);
  }

  /**
   * Same trailing-argument pattern as adcRead: three, two or one argument, each going to a
   * distinct native call.
   */
  public void setWutPeriod(int wtm, short wtr, short wtd) {
    javaupm_rf22JNI.RF22_setWutPeriod__SWIG_0(this.cPtr, this, wtm, wtr, wtd);
  }

  public void setWutPeriod(int wtm, short wtr) {
    javaupm_rf22JNI.RF22_setWutPeriod__SWIG_1(this.cPtr, this, wtm, wtr);
  }

  public void setWutPeriod(int wtm) {
    javaupm_rf22JNI.RF22_setWutPeriod__SWIG_2(this.cPtr, this, wtm);
  }

  /**
   * Two overloads; the one-argument form calls a separate native entry that takes no pull-in
   * range.
   */
  public short setFrequency(float centre, float afcPullInRange) {
    return javaupm_rf22JNI.RF22_setFrequency__SWIG_0(this.cPtr, this, centre, afcPullInRange);
  }

  public short setFrequency(float centre) {
    return javaupm_rf22JNI.RF22_setFrequency__SWIG_1(this.cPtr, this, centre);
  }

  public short setFHStepSize(short fhs) {
    return javaupm_rf22JNI.RF22_setFHStepSize(this.cPtr, this, fhs);
  }

  public short setFHChannel(short fhch) {
    return javaupm_rf22JNI.RF22_setFHChannel(this.cPtr, this, fhch);
  }

  public short rssiRead() {
    return javaupm_rf22JNI.RF22_rssiRead(this.cPtr, this);
  }

  public short ezmacStatusRead() {
    return javaupm_rf22JNI.RF22_ezmacStatusRead(this.cPtr, this);
  }

  public void setMode(short mode) {
    javaupm_rf22JNI.RF22_setMode(this.cPtr, this, mode);
  }

  public void setModeIdle() {
    javaupm_rf22JNI.RF22_setModeIdle(this.cPtr, this);
  }

  public void setModeRx() {
    javaupm_rf22JNI.RF22_setModeRx(this.cPtr, this);
  }

  public void setModeTx() {
    javaupm_rf22JNI.RF22_setModeTx(this.cPtr, this);
  }

  public short mode() {
    return javaupm_rf22JNI.RF22_mode(this.cPtr, this);
  }

  public void setTxPower(short power) {
    javaupm_rf22JNI.RF22_setTxPower(this.cPtr, this, power);
  }

  public void setModemRegisters(RF22.ModemConfig config) {
    // Passes the config's handle, or 0 for a null config via getCPtr, together with the config
    // object so it stays reachable and cannot be finalized during the call.
    javaupm_rf22JNI.RF22_setModemRegisters(this.cPtr, this, RF22.ModemConfig.getCPtr(config), config);
  }

  public short setModemConfig(RF22.ModemConfigChoice choice) {
    // Only the constant's integer crosses to native code; a null choice throws
    // NullPointerException here, before any native call.
    return javaupm_rf22JNI.RF22_setModemConfig(this.cPtr, this, choice.swigValue());
  }

  public short available() {
    return javaupm_rf22JNI.RF22_available(this.cPtr, this);
  }

  public void waitAvailable() {
    javaupm_rf22JNI.RF22_waitAvailable(this.cPtr, this);
  }

  public boolean waitAvailableTimeout(long timeout) {
    return javaupm_rf22JNI.RF22_waitAvailableTimeout(this.cPtr, this, timeout);
  }

  /**
   * len is a short array rather than a short, so the native side can write a value back into it
   * for the caller to read after return.
   */
  public short recv(byte[] buf, short[] len) {
    return javaupm_rf22JNI.RF22_recv(this.cPtr, this, buf, len);
  }

  public short send(byte[] data, short len) {
    return javaupm_rf22JNI.RF22_send(this.cPtr, this, data, len);
  }

  public void waitPacketSent() {
    javaupm_rf22JNI.RF22_waitPacketSent(this.cPtr, this);
  }

  public void setPromiscuous(short promiscuous) {
    javaupm_rf22JNI.RF22_setPromiscuous(this.cPtr, this, promiscuous);
  }

  public short headerTo() {
    return javaupm_rf22JNI.RF22_headerTo(this.cPtr, this);
  }

  public short headerFrom() {
    return javaupm_rf22JNI.RF22_headerFrom(this.cPtr, this);
  }

  public short headerId() {
    return javaupm_rf22JNI.RF22_headerId(this.cPtr, this);
  }

  public short headerFlags() {
    return javaupm_rf22JNI.RF22_headerFlags(this.cPtr, this);
  }

  public short lastRssi() {
    return javaupm_rf22JNI.RF22_lastRssi(this.cPtr, this);
  }

  /**
   * Static, so no handle or instance is needed; prompt, buffer and length go straight to the
   * native call.
   */
  public static void printBuffer(String prompt, byte[] buf, short len) {
    javaupm_rf22JNI.RF22_printBuffer(prompt, buf, len);
  }

  public void setPreambleLength(short nibbles) {
    javaupm_rf22JNI.RF22_setPreambleLength(this.cPtr, this, nibbles);
  }

  public void setSyncWords(byte[] syncWords, short len) {
    javaupm_rf22JNI.RF22_setSyncWords(this.cPtr, this, syncWords, len);
  }

  /**
   * Enum-like class whose constants carry an integer: the first takes its number from the native
   * side, and each later one takes the next integer in declaration order.
   */
  public static final class ModemConfigChoice {
    public static final RF22.ModemConfigChoice UnmodulatedCarrier = new RF22.ModemConfigChoice("UnmodulatedCarrier", javaupm_rf22JNI.RF22_UnmodulatedCarrier_get());
    public static final RF22.ModemConfigChoice FSK_PN9_Rb2Fd5 = new RF22.ModemConfigChoice("FSK_PN9_Rb2Fd5");
    public static final RF22.ModemConfigChoice FSK_Rb2Fd5 = new RF22.ModemConfigChoice("FSK_Rb2Fd5");
    public static final RF22.ModemConfigChoice FSK_Rb2_4Fd36 = new RF22.ModemConfigChoice("FSK_Rb2_4Fd36");
    public static final RF22.ModemConfigChoice FSK_Rb4_8Fd45 = new RF22.ModemConfigChoice("FSK_Rb4_8Fd45");
    public static final RF22.ModemConfigChoice FSK_Rb9_6Fd45 = new RF22.ModemConfigChoice("FSK_Rb9_6Fd45");
    public static final RF22.ModemConfigChoice FSK_Rb19_2Fd9_6 = new RF22.ModemConfigChoice("FSK_Rb19_2Fd9_6");
    public static final RF22.ModemConfigChoice FSK_Rb38_4Fd19_6 = new RF22.ModemConfigChoice("FSK_Rb38_4Fd19_6");
    public static final RF22.ModemConfigChoice FSK_Rb57_6Fd28_8 = new RF22.ModemConfigChoice("FSK_Rb57_6Fd28_8");
    public static final RF22.ModemConfigChoice FSK_Rb125Fd125 = new RF22.ModemConfigChoice("FSK_Rb125Fd125");
    public static final RF22.ModemConfigChoice GFSK_Rb2Fd5 = new RF22.ModemConfigChoice("GFSK_Rb2Fd5");
    public static final RF22.ModemConfigChoice GFSK_Rb2_4Fd36 = new RF22.ModemConfigChoice("GFSK_Rb2_4Fd36");
    public static final RF22.ModemConfigChoice GFSK_Rb4_8Fd45 = new RF22.ModemConfigChoice("GFSK_Rb4_8Fd45");
    public static final RF22.ModemConfigChoice GFSK_Rb9_6Fd45 = new RF22.ModemConfigChoice("GFSK_Rb9_6Fd45");
    public static final RF22.ModemConfigChoice GFSK_Rb19_2Fd9_6 = new RF22.ModemConfigChoice("GFSK_Rb19_2Fd9_6");
    public static final RF22.ModemConfigChoice GFSK_Rb38_4Fd19_6 = new RF22.ModemConfigChoice("GFSK_Rb38_4Fd19_6");
    public static final RF22.ModemConfigChoice GFSK_Rb57_6Fd28_8 = new RF22.ModemConfigChoice("GFSK_Rb57_6Fd28_8");
    public static final RF22.ModemConfigChoice GFSK_Rb125Fd125 = new RF22.ModemConfigChoice("GFSK_Rb125Fd125");
    public static final RF22.ModemConfigChoice OOK_Rb1_2Bw75 = new RF22.ModemConfigChoice("OOK_Rb1_2Bw75");
    public static final RF22.ModemConfigChoice OOK_Rb2_4Bw335 = new RF22.ModemConfigChoice("OOK_Rb2_4Bw335");
    public static final RF22.ModemConfigChoice OOK_Rb4_8Bw335 = new RF22.ModemConfigChoice("OOK_Rb4_8Bw335");
    public static final RF22.ModemConfigChoice OOK_Rb9_6Bw335 = new RF22.ModemConfigChoice("OOK_Rb9_6Bw335");
    public static final RF22.ModemConfigChoice OOK_Rb19_2Bw335 = new RF22.ModemConfigChoice("OOK_Rb19_2Bw335");
    public static final RF22.ModemConfigChoice OOK_Rb38_4Bw335 = new RF22.ModemConfigChoice("OOK_Rb38_4Bw335");
    public static final RF22.ModemConfigChoice OOK_Rb40Bw335 = new RF22.ModemConfigChoice("OOK_Rb40Bw335");
    /**
     * Lookup table in declaration order, filled by the static block once every constant exists.
     */
    private static RF22.ModemConfigChoice[] allValues;
    /**
     * Running counter read by the one-name constructor; it matters only while the class
     * initializes and is reset to 0 once the table is built.
     */
    private static int nextValue;
    private final int value;
    private final String name;

    public final int swigValue() {
      return this.value;
    }

    public String toString() {
      return this.name;
    }

    public static RF22.ModemConfigChoice swigToEnum(int value) {
      // The fast path assumes values equal table positions: if the first constant got 0, value 3
      // hits allValues[3] directly. If the numbering is offset, or the value is out of range, the
      // check fails and a linear scan runs; a value no constant carries throws
      // IllegalArgumentException.
      if(value < allValues.length && value >= 0 && allValues[value].value == value) {
        return allValues[value];
      } else {
        for(int i = 0; i < allValues.length; ++i) {
          if(allValues[i].value == value) {
            return allValues[i];
          }
        }

        throw new IllegalArgumentException("No enum " + RF22.ModemConfigChoice.class + " with value " + value);
      }
    }

    private ModemConfigChoice(String name) {
      this.name = name;
      // Takes the counter and then bumps it, so consecutive constants get consecutive numbers.
      this.value = nextValue++;
    }

    private ModemConfigChoice(String name, int value) {
      this.name = name;
      this.value = value;
      // Pins an explicit number and restarts counting after it; value 5, for example, makes the
      // next one-name constant 6.
      nextValue = value + 1;
    }

    private ModemConfigChoice(String name, RF22.ModemConfigChoice other) {
      this.name = name;
      // Reuses another constant's number, making an alias, and continues counting after it.
      this.value = other.value;
      nextValue = this.value + 1;
    }

    static {
      // Static fields initialize in textual order, so every constant above is built before this
      // array is filled.
      allValues = new RF22.ModemConfigChoice[]{UnmodulatedCarrier, FSK_PN9_Rb2Fd5, FSK_Rb2Fd5, FSK_Rb2_4Fd36, FSK_Rb4_8Fd45, FSK_Rb9_6Fd45, FSK_Rb19_2Fd9_6, FSK_Rb38_4Fd19_6, FSK_Rb57_6Fd28_8, FSK_Rb125Fd125, GFSK_Rb2Fd5, GFSK_Rb2_4Fd36, GFSK_Rb4_8Fd45, GFSK_Rb9_6Fd45, GFSK_Rb19_2Fd9_6, GFSK_Rb38_4Fd19_6, GFSK_Rb57_6Fd28_8, GFSK_Rb125Fd125, OOK_Rb1_2Bw75, OOK_Rb2_4Bw335, OOK_Rb4_8Bw335, OOK_Rb9_6Bw335, OOK_Rb19_2Bw335, OOK_Rb38_4Bw335, OOK_Rb40Bw335};
      nextValue = 0;
    }
  }

  /**
   * Follows the same ownership model as the outer wrapper: a native handle, an owner flag, and a
   * delete that frees at most once.
   */
  public static class ModemConfig {
    private transient long cPtr;
    protected transient boolean swigCMemOwn;

    protected ModemConfig(long cPtr, boolean cMemoryOwn) {
      this.swigCMemOwn = cMemoryOwn;
      this.cPtr = cPtr;
    }

    protected static long getCPtr(RF22.ModemConfig obj) {
      return (obj == null) ? 0L : obj.cPtr;
    }

    protected void finalize() {
      delete();
    }

    /**
     * Same once-only release as RF22.delete, calling the ModemConfig destructor instead.
     */
    public synchronized void delete() {
      if(this.cPtr != 0L) {
        if(this.swigCMemOwn) {
          this.swigCMemOwn = false;
          javaupm_rf22JNI.delete_RF22_ModemConfig(this.cPtr);
        }

        this.cPtr = 0L;
      }

    }

    /**
     * Each register accessor pair forwards to its own native setter or getter on the struct behind
     * the handle; values are short, so 0 to 255 fit unsigned.
     */
    public void setReg_1c(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_1c_set(this.cPtr, this, value);
    }

    public short getReg_1c() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_1c_get(this.cPtr, this);
    }

    public void setReg_1f(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_1f_set(this.cPtr, this, value);
    }

    public short getReg_1f() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_1f_get(this.cPtr, this);
    }

    public void setReg_20(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_20_set(this.cPtr, this, value);
    }

    public short getReg_20() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_20_get(this.cPtr, this);
    }

    public void setReg_21(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_21_set(this.cPtr, this, value);
    }

    public short getReg_21() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_21_get(this.cPtr, this);
    }

    public void setReg_22(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_22_set(this.cPtr, this, value);
    }

    public short getReg_22() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_22_get(this.cPtr, this);
    }

    public void setReg_23(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_23_set(this.cPtr, this, value);
    }

    public short getReg_23() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_23_get(this.cPtr, this);
    }

    public void setReg_24(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_24_set(this.cPtr, this, value);
    }

    public short getReg_24() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_24_get(this.cPtr, this);
    }

    public void setReg_25(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_25_set(this.cPtr, this, value);
    }

    public short getReg_25() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_25_get(this.cPtr, this);
    }

    public void setReg_2c(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_2c_set(this.cPtr, this, value);
    }

    public short getReg_2c() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_2c_get(this.cPtr, this);
    }

    public void setReg_2d(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_2d_set(this.cPtr, this, value);
    }

    public short getReg_2d() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_2d_get(this.cPtr, this);
    }

    public void setReg_2e(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_2e_set(this.cPtr, this, value);
    }

    public short getReg_2e() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_2e_get(this.cPtr, this);
    }

    public void setReg_58(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_58_set(this.cPtr, this, value);
    }

    public short getReg_58() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_58_get(this.cPtr, this);
    }

    public void setReg_69(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_69_set(this.cPtr, this, value);
    }

    public short getReg_69() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_69_get(this.cPtr, this);
    }

    public void setReg_6e(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_6e_set(this.cPtr, this, value);
    }

    public short getReg_6e() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_6e_get(this.cPtr, this);
    }

    public void setReg_6f(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_6f_set(this.cPtr, this, value);
    }

    public short getReg_6f() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_6f_get(this.cPtr, this);
    }

    public void setReg_70(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_70_set(this.cPtr, this, value);
    }

    public short getReg_70() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_70_get(this.cPtr, this);
    }

    public void setReg_71(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_71_set(this.cPtr, this, value);
    }

    public short getReg_71() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_71_get(this.cPtr, this);
    }

    public void setReg_72(short value) {
      javaupm_rf22JNI.RF22_ModemConfig_reg_72_set(this.cPtr, this, value);
    }

    public short getReg_72() {
      return javaupm_rf22JNI.RF22_ModemConfig_reg_72_get(this.cPtr, this);
    }

    /**
     * Allocates a fresh native config and owns it, so delete or finalization frees it.
     */
    public ModemConfig() {
      this(javaupm_rf22JNI.new_RF22_ModemConfig(), true);
    }
  }
}
