package mellatia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RF22Test {
  @Test
  void initFindsTheRadio() {
    RF22 rf22 = new RF22(20);
    assertEquals(1, rf22.init());
    assertEquals(javaupm_rf22.RF22_DEVICE_TYPE_RX_TRX, rf22.spiRead((short) javaupm_rf22.RF22_REG_00_DEVICE_TYPE));
    rf22.delete();
  }

  @Test
  void registersReadBackWhatWasWritten() {
    RF22 rf22 = new RF22(21);
    rf22.init();
    rf22.spiWrite((short) javaupm_rf22.RF22_REG_3F_CHECK_HEADER3, (short) 0x42);
    assertEquals(0x42, rf22.spiRead((short) javaupm_rf22.RF22_REG_3F_CHECK_HEADER3));
    byte[] headers = {1, 2, 3, 4};
    rf22.spiBurstWrite((short) javaupm_rf22.RF22_REG_3A_TRANSMIT_HEADER3, headers, (short) 4);
    byte[] read = new byte[4];
    rf22.spiBurstRead((short) javaupm_rf22.RF22_REG_3A_TRANSMIT_HEADER3, read, (short) 4);
    assertArrayEquals(headers, read);
    rf22.spiWrite((short) javaupm_rf22.RF22_REG_31_EZMAC_STATUS, (short) 0x21);
    assertEquals(0x21, rf22.ezmacStatusRead());
    rf22.delete();
  }

  @Test
  void initFindsNoRadioOnAnotherBus() {
    RF22 rf22 = new RF22(22, 2, 1);
    assertEquals(0, rf22.init());
    rf22.delete();
  }

  @Test
  void versionIsThePomVersion() {
    assertEquals(System.getProperty("version"), javaupm_rf22.getVersion());
  }

  @Test
  void deleteTwiceLeavesTheOtherRadioWorking() {
    RF22 gone = new RF22(23);
    RF22 kept = new RF22(24);
    gone.init();
    kept.init();
    gone.delete();
    gone.delete();
    assertEquals(1, kept.init());
    kept.delete();
  }
}
