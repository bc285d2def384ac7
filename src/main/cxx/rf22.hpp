// Driver for the RF22 packet radios (RFM22 modules, Si443x chips) on SPI, through mraa
#pragma once

#include <stdint.h>
#include <mutex>
#include <mraa.h>

// The chip's FIFO: no packet is longer
#define RF22_MAX_MESSAGE_LEN 64
#define RF22_SPI_WRITE_MASK 0x80
#define RF22_BROADCAST_ADDRESS 0xff

#define RF22_MODE_IDLE 0
#define RF22_MODE_RX 1
#define RF22_MODE_TX 2

#define RF22_TXPOW_1DBM 0x00
#define RF22_TXPOW_2DBM 0x01
#define RF22_TXPOW_5DBM 0x02
#define RF22_TXPOW_8DBM 0x03
#define RF22_TXPOW_11DBM 0x04
#define RF22_TXPOW_14DBM 0x05
#define RF22_TXPOW_17DBM 0x06
#define RF22_TXPOW_20DBM 0x07

#define RF22_ADCSEL_INTERNAL_TEMPERATURE_SENSOR 0x00
#define RF22_ADCSEL_GPIO0_SINGLE_ENDED 0x10
#define RF22_ADCREF_BANDGAP_VOLTAGE 0x00

#define RF22_TSRANGE_M64_64C 0x00
#define RF22_TSRANGE_M64_192C 0x40

#define RF22_REG_00_DEVICE_TYPE 0x00
#define RF22_REG_02_DEVICE_STATUS 0x02
#define RF22_REG_03_INTERRUPT_STATUS1 0x03
#define RF22_REG_04_INTERRUPT_STATUS2 0x04
#define RF22_REG_05_INTERRUPT_ENABLE1 0x05
#define RF22_REG_06_INTERRUPT_ENABLE2 0x06
#define RF22_REG_07_OPERATING_MODE1 0x07
#define RF22_REG_08_OPERATING_MODE2 0x08
#define RF22_REG_0F_ADC_CONFIGURATION 0x0f
#define RF22_REG_10_ADC_SENSOR_AMP_OFFSET 0x10
#define RF22_REG_11_ADC_VALUE 0x11
#define RF22_REG_12_TEMPERATURE_SENSOR_CALIBRATION 0x12
#define RF22_REG_13_TEMPERATURE_VALUE_OFFSET 0x13
#define RF22_REG_14_WAKEUP_TIMER_PERIOD1 0x14
#define RF22_REG_17_WAKEUP_TIMER_VALUE1 0x17
#define RF22_REG_1C_IF_FILTER_BANDWIDTH 0x1c
#define RF22_REG_1F_CLOCK_RECOVERY_GEARSHIFT_OVERRIDE 0x1f
#define RF22_REG_20_CLOCK_RECOVERY_OVERSAMPLING_RATE 0x20
#define RF22_REG_26_RSSI 0x26
#define RF22_REG_2A_AFC_LIMITER 0x2a
#define RF22_REG_2C_OOK_COUNTER_VALUE_1 0x2c
#define RF22_REG_30_DATA_ACCESS_CONTROL 0x30
#define RF22_REG_31_EZMAC_STATUS 0x31
#define RF22_REG_32_HEADER_CONTROL1 0x32
#define RF22_REG_33_HEADER_CONTROL2 0x33
#define RF22_REG_34_PREAMBLE_LENGTH 0x34
#define RF22_REG_36_SYNC_WORD3 0x36
#define RF22_REG_3A_TRANSMIT_HEADER3 0x3a
#define RF22_REG_3E_PACKET_LENGTH 0x3e
#define RF22_REG_3F_CHECK_HEADER3 0x3f
#define RF22_REG_43_HEADER_ENABLE3 0x43
#define RF22_REG_47_RECEIVED_HEADER3 0x47
#define RF22_REG_48_RECEIVED_HEADER2 0x48
#define RF22_REG_49_RECEIVED_HEADER1 0x49
#define RF22_REG_4A_RECEIVED_HEADER0 0x4a
#define RF22_REG_4B_RECEIVED_PACKET_LENGTH 0x4b
#define RF22_REG_58_CHARGE_PUMP_CURRENT_TRIMMING 0x58
#define RF22_REG_69_AGC_OVERRIDE1 0x69
#define RF22_REG_6D_TX_POWER 0x6d
#define RF22_REG_6E_TX_DATA_RATE1 0x6e
#define RF22_REG_75_FREQUENCY_BAND_SELECT 0x75
#define RF22_REG_79_FREQUENCY_HOPPING_CHANNEL_SELECT 0x79
#define RF22_REG_7A_FREQUENCY_HOPPING_STEP_SIZE 0x7a
#define RF22_REG_7F_FIFO_ACCESS 0x7f

#define RF22_DEVICE_TYPE_RX_TRX 0x08
#define RF22_DEVICE_TYPE_TX 0x07

#define RF22_FREQERR 0x08
#define RF22_CPS_RX 0x01
#define RF22_CPS_TX 0x02

// 0x03, and the enable bits in 0x05
#define RF22_IPKSENT 0x04
#define RF22_IPKVALID 0x02
#define RF22_ICRCERROR 0x01
// 0x04, and the enable bits in 0x06
#define RF22_IPREAVAL 0x40

#define RF22_SWRES 0x80
#define RF22_ENWT 0x20
#define RF22_TXON 0x08
#define RF22_RXON 0x04
#define RF22_XTON 0x01

#define RF22_FFCLRRX 0x02
#define RF22_FFCLRTX 0x01

#define RF22_ADCSTART 0x80
#define RF22_ADCDONE 0x80

#define RF22_ENTSOFFS 0x20

#define RF22_ENPACRX 0x80
#define RF22_ENPACTX 0x08
#define RF22_ENCRC 0x04
#define RF22_CRC_16_IBM 0x01

#define RF22_BCEN_HEADER3 0x80
#define RF22_HDCH_HEADER3 0x08

#define RF22_HDLEN_4 0x40
#define RF22_SYNCLEN 0x06

#define RF22_SBSEL 0x40
#define RF22_HBSEL 0x20

#define RF22_TXDTRTSCALE 0x20

#define RF22_DTMOD_FIFO 0x20
#define RF22_DTMOD_PN9 0x30
#define RF22_FD8 0x04
#define RF22_MODTYP_UNMODULATED 0x00
#define RF22_MODTYP_OOK 0x01
#define RF22_MODTYP_FSK 0x02
#define RF22_MODTYP_GFSK 0x03

class RF22 {
public:
  struct ModemConfig {
    uint8_t reg_1c, reg_1f, reg_20, reg_21, reg_22, reg_23, reg_24, reg_25, reg_2c, reg_2d, reg_2e,
        reg_58, reg_69, reg_6e, reg_6f, reg_70, reg_71, reg_72;
  };

  enum ModemConfigChoice {
    UnmodulatedCarrier = 0, FSK_PN9_Rb2Fd5, FSK_Rb2Fd5, FSK_Rb2_4Fd36, FSK_Rb4_8Fd45, FSK_Rb9_6Fd45,
    FSK_Rb19_2Fd9_6, FSK_Rb38_4Fd19_6, FSK_Rb57_6Fd28_8, FSK_Rb125Fd125, GFSK_Rb2Fd5, GFSK_Rb2_4Fd36,
    GFSK_Rb4_8Fd45, GFSK_Rb9_6Fd45, GFSK_Rb19_2Fd9_6, GFSK_Rb38_4Fd19_6, GFSK_Rb57_6Fd28_8,
    GFSK_Rb125Fd125, OOK_Rb1_2Bw75, OOK_Rb2_4Bw335, OOK_Rb4_8Bw335, OOK_Rb9_6Bw335, OOK_Rb19_2Bw335,
    OOK_Rb38_4Bw335, OOK_Rb40Bw335
  };

  RF22(int slaveSelectPin = 10, int interruptPin = 2, int spiBus = 0);
  ~RF22();

  uint8_t init();
  void reset();
  uint8_t spiRead(uint8_t reg);
  void spiWrite(uint8_t reg, uint8_t val);
  void spiBurstRead(uint8_t reg, uint8_t* dest, uint8_t len);
  void spiBurstWrite(uint8_t reg, uint8_t* src, uint8_t len);
  uint8_t statusRead();
  uint8_t adcRead(uint8_t adcsel = RF22_ADCSEL_INTERNAL_TEMPERATURE_SENSOR,
      uint8_t adcref = RF22_ADCREF_BANDGAP_VOLTAGE, uint8_t adcgain = 0, uint8_t adcoffs = 0);
  uint8_t temperatureRead(uint8_t tsrange = RF22_TSRANGE_M64_64C, uint8_t tvoffs = 0);
  uint16_t wutRead();
  void setWutPeriod(uint16_t wtm, uint8_t wtr = 0, uint8_t wtd = 0);
  // Both in MHz
  uint8_t setFrequency(float centre, float afcPullInRange = 0.05);
  uint8_t setFHStepSize(uint8_t fhs);
  uint8_t setFHChannel(uint8_t fhch);
  uint8_t rssiRead();
  uint8_t ezmacStatusRead();
  void setMode(uint8_t mode);
  void setModeIdle();
  void setModeRx();
  void setModeTx();
  uint8_t mode();
  void setTxPower(uint8_t power);
  void setModemRegisters(ModemConfig* config);
  uint8_t setModemConfig(ModemConfigChoice index);
  uint8_t available();
  void waitAvailable();
  bool waitAvailableTimeout(uint32_t timeout);
  uint8_t recv(uint8_t* buf, uint8_t* len);
  uint8_t send(uint8_t* data, uint8_t len);
  void waitPacketSent();
  void setPromiscuous(uint8_t promiscuous);
  uint8_t headerTo();
  uint8_t headerFrom();
  uint8_t headerId();
  uint8_t headerFlags();
  uint8_t lastRssi();
  static void printBuffer(const char* prompt, uint8_t* buf, uint8_t len);
  void setPreambleLength(uint8_t nibbles);
  void setSyncWords(uint8_t* syncWords, uint8_t len);

private:
  static void isr(void* arg);
  void transfer(uint8_t reg, uint8_t* data, uint8_t len);
  void clearFifo(uint8_t bits);

  mraa_spi_context m_spi;
  mraa_gpio_context m_cs;
  mraa_gpio_context m_irq;
  // One SPI transaction at a time: the handler runs on mraa's interrupt thread on a board
  std::recursive_mutex m_lock;
  volatile uint8_t m_mode;
  volatile bool m_rxBufValid;
  volatile uint8_t m_bufLen;
  volatile uint8_t m_lastRssi;
  uint8_t m_buf[RF22_MAX_MESSAGE_LEN];
};
