package mellatia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RF22SettingsTest {
  private RF22 rf22;

  @BeforeEach
  void init() {
    rf22 = new RF22(30);
    assertEquals(1, rf22.init());
  }

  @AfterEach
  void delete() {
    rf22.delete();
  }

  private byte[] read(int reg, int len) {
    byte[] regs = new byte[len];
    rf22.spiBurstRead((short) reg, regs, (short) len);
    return regs;
  }

  @Test
  void frequencyAndHopping() {
    assertEquals(1, rf22.setFrequency(915));
    byte[] band = read(javaupm_rf22.RF22_REG_75_FREQUENCY_BAND_SELECT, 3);
    int hbsel = (band[0] & javaupm_rf22.RF22_HBSEL) != 0 ? 2 : 1;
    double fc = ((band[1] & 0xff) << 8 | band[2] & 0xff) / 64000.0;
    assertEquals(915, 10 * hbsel * ((band[0] & 0x1f) + 24 + fc), 0.001);
    assertEquals(0, rf22.setFrequency(100));
    assertEquals(0, rf22.setFrequency(915, 1));
    assertEquals(1, rf22.setFHStepSize((short) 255));
    assertEquals(0, rf22.setFHChannel((short) 20));
    assertEquals(1, rf22.setFHChannel((short) 10));
  }

  private void assertModem(RF22.ModemConfigChoice choice, double rb, double fd, int modulation) {
    assertEquals(1, rf22.setModemConfig(choice));
    byte[] r = read(javaupm_rf22.RF22_REG_6E_TX_DATA_RATE1, 5);
    int scale = (r[2] & javaupm_rf22.RF22_TXDTRTSCALE) != 0 ? 21 : 16;
    assertEquals(rb, ((r[0] & 0xff) << 8 | r[1] & 0xff) * 1000.0 / (1 << scale), 0.01);
    assertEquals(fd, (((r[3] & javaupm_rf22.RF22_FD8) << 6) | r[4] & 0xff) * 0.625, 0.4);
    assertEquals(modulation, r[3] & 0x33);
  }

  @Test
  void modemConfigs() {
    assertModem(RF22.ModemConfigChoice.FSK_Rb125Fd125, 125, 125,
        javaupm_rf22.RF22_DTMOD_FIFO | javaupm_rf22.RF22_MODTYP_FSK);
    assertModem(RF22.ModemConfigChoice.GFSK_Rb9_6Fd45, 9.6, 45,
        javaupm_rf22.RF22_DTMOD_FIFO | javaupm_rf22.RF22_MODTYP_GFSK);
    assertModem(RF22.ModemConfigChoice.OOK_Rb40Bw335, 40, 0,
        javaupm_rf22.RF22_DTMOD_FIFO | javaupm_rf22.RF22_MODTYP_OOK);
    assertModem(RF22.ModemConfigChoice.swigToEnum(1), 2, 5,
        javaupm_rf22.RF22_DTMOD_PN9 | javaupm_rf22.RF22_MODTYP_FSK);

    RF22.ModemConfig config = new RF22.ModemConfig();
    config.setReg_1c((short) 0x11);
    config.setReg_1f((short) 0x12);
    config.setReg_25((short) 0x13);
    config.setReg_2e((short) 0x14);
    config.setReg_58((short) 0x15);
    config.setReg_69((short) 0x16);
    config.setReg_72((short) 0x17);
    rf22.setModemRegisters(config);
    config.delete();
    int[] regs = {0x1c, 0x1f, 0x25, 0x2e, 0x58, 0x69, 0x72};
    for (int i = 0; i < regs.length; i++) {
      assertEquals(0x11 + i, rf22.spiRead((short) regs[i]));
    }
  }

  @Test
  void powerPreambleSyncWordsAndModes() {
    rf22.setTxPower((short) javaupm_rf22.RF22_TXPOW_20DBM);
    assertEquals(javaupm_rf22.RF22_TXPOW_20DBM, rf22.spiRead((short) javaupm_rf22.RF22_REG_6D_TX_POWER));
    rf22.setPreambleLength((short) 12);
    assertEquals(12, rf22.spiRead((short) javaupm_rf22.RF22_REG_34_PREAMBLE_LENGTH));
    byte[] syncWords = {1, 2, 3};
    rf22.setSyncWords(syncWords, (short) 3);
    assertArrayEquals(syncWords, read(javaupm_rf22.RF22_REG_36_SYNC_WORD3, 3));
    assertEquals(2 << 1, rf22.spiRead((short) javaupm_rf22.RF22_REG_33_HEADER_CONTROL2) & javaupm_rf22.RF22_SYNCLEN);

    rf22.setModeRx();
    assertEquals(javaupm_rf22.RF22_MODE_RX, rf22.mode());
    assertEquals(javaupm_rf22.RF22_CPS_RX, rf22.statusRead() & 3);
    rf22.setModeIdle();
    assertEquals(javaupm_rf22.RF22_MODE_IDLE, rf22.mode());
    assertEquals(0, rf22.statusRead() & 3);
  }

  @Test
  void temperatureAndAdc() {
    int celsius = rf22.temperatureRead((short) javaupm_rf22.RF22_TSRANGE_M64_64C) / 2 - 64;
    assertEquals(celsius, rf22.temperatureRead((short) javaupm_rf22.RF22_TSRANGE_M64_192C) - 64);
    assertNotEquals(rf22.adcRead(), rf22.adcRead((short) javaupm_rf22.RF22_ADCSEL_GPIO0_SINGLE_ENDED));
  }

  @Test
  void wakeUpTimerCounts() throws InterruptedException {
    rf22.setWutPeriod(60000, (short) 10);
    int first = rf22.wutRead();
    Thread.sleep(100);
    int second = rf22.wutRead();
    assertTrue(first < second && second < 60000);
  }
}
