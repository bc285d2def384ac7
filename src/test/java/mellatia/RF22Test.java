/*
 * JUnit tests that drive two radios, one receiving and one sending, through register access,
 * frequency and modem settings, sync words, sensors, the wake-up timer and packet exchange. Each
 * test initialises both radios before it runs and deletes them after. The exchange helper puts the
 * receiver in RX, sends a message, and returns the received text, or null if nothing arrives.
 */
package mellatia;

import static mellatia.javaupm_rf22.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RF22Test {
  /**
   * JUnit builds a new test instance for each test, so both radios are fresh each time, and delete
   * must tolerate being called again after a test has already deleted a radio.
   */
  private final RF22 rf22 = new RF22(30);
  private final RF22 sender = new RF22(31);

  @BeforeEach
  void init() {
    assertEquals(1, rf22.init());
    assertEquals(1, sender.init());
  }

  @AfterEach
  void delete() {
    rf22.delete();
    sender.delete();
  }

  private byte[] read(int reg, int len) {
    byte[] regs = new byte[len];
    rf22.spiBurstRead((short) reg, regs, (short) len);
    return regs;
  }

  @Test
  void registersReadBack() {
    assertEquals(RF22_DEVICE_TYPE_RX_TRX, rf22.spiRead((short) RF22_REG_00_DEVICE_TYPE));
    byte[] headers = {1, 2, 3, 4};
    rf22.spiBurstWrite((short) RF22_REG_3A_TRANSMIT_HEADER3, headers, (short) 4);
    assertArrayEquals(headers, read(RF22_REG_3A_TRANSMIT_HEADER3, 4));
    rf22.spiWrite((short) RF22_REG_31_EZMAC_STATUS, (short) 0x21);
    assertEquals(0x21, rf22.ezmacStatusRead());
  }

  @Test
  void versionIsThePomVersion() {
    assertEquals(System.getProperty("version"), getVersion());
  }

  @Test
  void noRadioOnAnotherBusAndDeletedRadios() {
    // These constructor arguments find no chip, so init returns 0; deleting it twice, and deleting
    // sender, must still leave rf22 able to send.
    RF22 none = new RF22(32, 2, 1);
    assertEquals(0, none.init());
    none.delete();
    none.delete();
    sender.delete();
    assertEquals(1, rf22.send(new byte[1], (short) 1));
    rf22.waitPacketSent();
  }

  @Test
  void frequencyAndHopping() {
    assertEquals(1, rf22.setFrequency(915));
    byte[] band = read(RF22_REG_75_FREQUENCY_BAND_SELECT, 3);
    // Frequency is (HBSEL ? 20 : 10) * (band + 24 + carrier/64000). Without HBSEL it stays below
    // 10*(31+24+1) = 560, so 915 needs HBSEL, e.g. band 21 and carrier 48000 give 20*(21+24+0.75)
    // = 915.
    double fc = ((band[1] & 0xff) << 8 | band[2] & 0xff) / 64000.0;
    assertEquals(915, ((band[0] & RF22_HBSEL) != 0 ? 20 : 10) * ((band[0] & 0x1f) + 24 + fc), 0.001);
    // 100 is below the lowest value the formula can give, 10*24 = 240, so it is refused.
    assertEquals(0, rf22.setFrequency(100));
    assertEquals(0, rf22.setFrequency(915, 1));
    assertEquals(1, rf22.setFHStepSize((short) 255));
    assertEquals(0, rf22.setFHChannel((short) 20));
    assertEquals(1, rf22.setFHChannel((short) 10));
  }

  private void assertModem(RF22.ModemConfigChoice choice, double rb, double fd, int modulation) {
    assertEquals(1, rf22.setModemConfig(choice));
    byte[] r = read(RF22_REG_6E_TX_DATA_RATE1, 5);
    // The 16-bit rate word times 1000, divided by 2^21 when TXDTRTSCALE is set or 2^16 otherwise,
    // gives kbps; 9.6 at scale 21 needs a word of about 20133.
    int scale = (r[2] & RF22_TXDTRTSCALE) != 0 ? 21 : 16;
    assertEquals(rb, ((r[0] & 0xff) << 8 | r[1] & 0xff) * 1000.0 / (1 << scale), 0.01);
    // FD8 supplies bit 8 of the deviation, which counts in 0.625 kHz steps, so 45 reads as 72;
    // mask 0x33 keeps the DTMOD and MODTYP bits.
    assertEquals(fd, ((r[3] & RF22_FD8) << 6 | r[4] & 0xff) * 0.625, 0.4);
    assertEquals(modulation, r[3] & 0x33);
  }

  @Test
  void modemConfigs() {
    assertModem(RF22.ModemConfigChoice.FSK_Rb125Fd125, 125, 125, RF22_DTMOD_FIFO | RF22_MODTYP_FSK);
    assertModem(RF22.ModemConfigChoice.GFSK_Rb9_6Fd45, 9.6, 45, RF22_DTMOD_FIFO | RF22_MODTYP_GFSK);
    assertModem(RF22.ModemConfigChoice.OOK_Rb40Bw335, 40, 0, RF22_DTMOD_FIFO | RF22_MODTYP_OOK);
    assertModem(RF22.ModemConfigChoice.swigToEnum(1), 2, 5, RF22_DTMOD_PN9 | RF22_MODTYP_FSK);
    RF22.ModemConfig config = new RF22.ModemConfig();
    config.setReg_2e((short) 0x11);
    config.setReg_72((short) 0x12);
    rf22.setModemRegisters(config);
    config.delete();
    assertEquals(0x11, rf22.spiRead((short) 0x2e));
    assertEquals(0x12, rf22.spiRead((short) 0x72));
  }

  @Test
  void powerPreambleSyncWordsAndModes() {
    rf22.setTxPower((short) RF22_TXPOW_20DBM);
    assertEquals(RF22_TXPOW_20DBM, rf22.spiRead((short) RF22_REG_6D_TX_POWER));
    rf22.setPreambleLength((short) 12);
    assertEquals(12, rf22.spiRead((short) RF22_REG_34_PREAMBLE_LENGTH));
    byte[] syncWords = {1, 2, 3};
    rf22.setSyncWords(syncWords, (short) 3);
    assertArrayEquals(syncWords, read(RF22_REG_36_SYNC_WORD3, 3));
    // SYNCLEN stores the sync word count minus one, shifted left one bit, so three words read as 2
    // << 1.
    assertEquals(2 << 1, rf22.spiRead((short) RF22_REG_33_HEADER_CONTROL2) & RF22_SYNCLEN);
    rf22.setModeRx();
    assertEquals(RF22_MODE_RX, rf22.mode());
    // The low two status bits give the chip's power state, which reads 0 when idle.
    assertEquals(RF22_CPS_RX, rf22.statusRead() & 3);
    rf22.setModeIdle();
    assertEquals(RF22_MODE_IDLE, rf22.mode());
    assertEquals(0, rf22.statusRead() & 3);
  }

  @Test
  void temperatureAndAdc() {
    // The -64..64 range counts half degrees from -64 and the -64..192 range counts whole degrees
    // from -64, so both must give the same value.
    int celsius = rf22.temperatureRead((short) RF22_TSRANGE_M64_64C) / 2 - 64;
    assertEquals(celsius, rf22.temperatureRead((short) RF22_TSRANGE_M64_192C) - 64);
    assertNotEquals(rf22.adcRead(), rf22.adcRead((short) RF22_ADCSEL_GPIO0_SINGLE_ENDED));
  }

  @Test
  void wakeUpTimerCounts() throws InterruptedException {
    // The counter must rise between two reads taken 100 ms apart, yet stay below the 60000 period.
    rf22.setWutPeriod(60000, (short) 10);
    int first = rf22.wutRead();
    Thread.sleep(100);
    int second = rf22.wutRead();
    assertTrue(first < second && second < 60000);
  }

  private String exchange(String message, int len) {
    rf22.setModeRx();
    assertEquals(1, sender.send(message.getBytes(), (short) message.length()));
    sender.waitPacketSent();
    // Waits up to 50 ms. After that, recv stores at most len bytes and sets read[0] to the number
    // of bytes stored.
    if(!rf22.waitAvailableTimeout(50)) {
      return null;
    }
    byte[] buf = new byte[64];
    short[] read = {(short) len};
    assertEquals(1, rf22.recv(buf, read));
    return new String(buf, 0, read[0]);
  }

  @Test
  void messageArrivesWhole() {
    short noise = rf22.rssiRead();
    // Sets the sender's To, From, Id and Flags header bytes; the byte -1 arrives as 255.
    sender.spiBurstWrite((short) RF22_REG_3A_TRANSMIT_HEADER3, new byte[]{-1, 7, 8, 9}, (short) 4);
    assertEquals("first", exchange("first", 64));
    assertArrayEquals(new short[]{255, 7, 8, 9},
        new short[]{rf22.headerTo(), rf22.headerFrom(), rf22.headerId(), rf22.headerFlags()});
    // The packet's RSSI must exceed the reading taken before sending, and both radios must end up
    // idle.
    assertTrue(rf22.lastRssi() > noise);
    assertEquals(RF22_MODE_IDLE, sender.mode());
    assertEquals(RF22_MODE_IDLE, rf22.mode());
    assertEquals("second", exchange("second", 64));
  }

  @Test
  void recvAndSendLimits() {
    assertEquals(0, rf22.recv(new byte[8], new short[]{8}));
    assertFalse(rf22.waitAvailableTimeout(20));
    assertEquals(0, sender.send(new byte[65], (short) 65));
    // A limit of 3 cuts the six-byte message down to "abc", yet recv still reports success.
    assertEquals("abc", exchange("abcdef", 3));
  }

  @Test
  void addressing() {
    // With the header-to byte set to 5, the receiver drops the packet until promiscuous mode is
    // switched on.
    sender.spiWrite((short) RF22_REG_3A_TRANSMIT_HEADER3, (short) 5);
    assertNull(exchange("to 5", 64));
    rf22.setPromiscuous((short) 1);
    assertEquals("to 5", exchange("to 5", 64));
  }

  @Test
  void otherSettingsHearNothing() {
    rf22.setFrequency(435);
    assertNull(exchange("frequency", 64));
    rf22.setFrequency(434);
    rf22.setModemConfig(RF22.ModemConfigChoice.GFSK_Rb2_4Fd36);
    assertNull(exchange("modem", 64));
    rf22.setModemConfig(RF22.ModemConfigChoice.FSK_Rb2_4Fd36);
    rf22.setSyncWords(new byte[]{1, 2}, (short) 2);
    assertNull(exchange("sync words", 64));
  }

  @Test
  void examplePrintsTheMessage() throws Exception {
    // Runs the example as a single-source program. All output is read before waitFor so the child
    // cannot block on a full pipe, and "48 69" is "Hi" in hex.
    Process example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target",
        "-cp", "target/classes", "examples/RF22Example.java", "Hi").redirectErrorStream(true).start();
    String out = new String(example.getInputStream().readAllBytes());
    assertEquals(0, example.waitFor(), out);
    assertTrue(out.contains("Received: 48 69"), out);
  }
}
