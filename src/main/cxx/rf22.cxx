// Register map and formulas from the Si443x datasheet
#include <chrono>
#include <cstdio>
#include <cstring>
#include <unistd.h>
#include "rf22.hpp"

// Data rate rb in kbps, deviation fd in kHz. The IF filter is the narrowest that passes 2 * fd + rb,
// or OOK's bw in kHz.
static constexpr RF22::ModemConfig modem(uint8_t modtyp, double rb, double fd, double bw = 0,
    uint8_t dtmod = RF22_DTMOD_FIFO)
{
  // filset 1-7 at ndec_exp 0; each ndec_exp step halves them, dwn3_bypass triples them
  const double filters[] = {75.2, 83.2, 90.0, 95.3, 112.1, 127.9, 137.9};
  int dwn3 = 0, ndec = 0, filset = 0;
  for (int d = 0; d < 2 && !filset; d++)
    for (int n = 5; n >= 0 && !filset; n--)
      for (int f = 0; f < 7 && !filset; f++)
        if (filters[f] * (1 + 2 * d) / (1 << n) >= (bw ? bw : 2 * fd + rb)) {
          dwn3 = d;
          ndec = n;
          filset = f + 1;
        }
  int rxosr = 500.0 * (1 + 2 * dwn3) / ((1 << ndec) * rb) + 0.5;
  long ncoff = rb * (1L << (20 + ndec)) / (500.0 * (1 + 2 * dwn3)) + 0.5;
  // OOK has no deviation: its clock recovery gain is taken at fd = rb
  int crgain = 2 + 65536 * rb / (rxosr * (fd ? fd : rb));
  if (crgain > 0x7ff)
    crgain = 0x7ff;
  // OOK's peak detector holds over three bits
  int ookcnt = modtyp == RF22_MODTYP_OOK ? 3 * rxosr : 0;
  bool scale = rb < 30;
  int txdr = rb * (1L << (16 + 5 * scale)) / 1000 + 0.5;
  int dev = fd / 0.625 + 0.5;
  RF22::ModemConfig c{};
  c.reg_1c = dwn3 << 7 | ndec << 4 | filset;
  c.reg_1f = 0x03;
  c.reg_20 = rxosr;
  c.reg_21 = (rxosr >> 8) << 5 | ncoff >> 16;
  c.reg_22 = ncoff >> 8;
  c.reg_23 = ncoff;
  c.reg_24 = crgain >> 8;
  c.reg_25 = crgain;
  c.reg_2c = ookcnt >> 8;
  c.reg_2d = ookcnt;
  c.reg_58 = rb > 100 ? 0xc0 : 0x80;
  c.reg_69 = 0x60;
  c.reg_6e = txdr >> 8;
  c.reg_6f = txdr;
  c.reg_70 = scale ? RF22_TXDTRTSCALE : 0;
  c.reg_71 = dtmod | (dev >> 8 ? RF22_FD8 : 0) | modtyp;
  c.reg_72 = dev;
  return c;
}

// In ModemConfigChoice's order. A carrier has no rate: it keeps FSK_Rb2Fd5's receiver.
static constexpr RF22::ModemConfig MODEM_CONFIG_TABLE[] = {
  modem(RF22_MODTYP_UNMODULATED, 2, 5),
  modem(RF22_MODTYP_FSK, 2, 5, 0, RF22_DTMOD_PN9),
  modem(RF22_MODTYP_FSK, 2, 5),
  modem(RF22_MODTYP_FSK, 2.4, 36),
  modem(RF22_MODTYP_FSK, 4.8, 45),
  modem(RF22_MODTYP_FSK, 9.6, 45),
  modem(RF22_MODTYP_FSK, 19.2, 9.6),
  modem(RF22_MODTYP_FSK, 38.4, 19.6),
  modem(RF22_MODTYP_FSK, 57.6, 28.8),
  modem(RF22_MODTYP_FSK, 125, 125),
  modem(RF22_MODTYP_GFSK, 2, 5),
  modem(RF22_MODTYP_GFSK, 2.4, 36),
  modem(RF22_MODTYP_GFSK, 4.8, 45),
  modem(RF22_MODTYP_GFSK, 9.6, 45),
  modem(RF22_MODTYP_GFSK, 19.2, 9.6),
  modem(RF22_MODTYP_GFSK, 38.4, 19.6),
  modem(RF22_MODTYP_GFSK, 57.6, 28.8),
  modem(RF22_MODTYP_GFSK, 125, 125),
  modem(RF22_MODTYP_OOK, 1.2, 0, 75),
  modem(RF22_MODTYP_OOK, 2.4, 0, 335),
  modem(RF22_MODTYP_OOK, 4.8, 0, 335),
  modem(RF22_MODTYP_OOK, 9.6, 0, 335),
  modem(RF22_MODTYP_OOK, 19.2, 0, 335),
  modem(RF22_MODTYP_OOK, 38.4, 0, 335),
  modem(RF22_MODTYP_OOK, 40, 0, 335),
};

RF22::RF22(int slaveSelectPin, int interruptPin, int spiBus) : m_mode(RF22_MODE_IDLE), m_rxBufValid(false), m_lastRssi(0)
{
  m_spi = mraa_spi_init(spiBus);
  m_cs = mraa_gpio_init(slaveSelectPin);
  mraa_gpio_dir(m_cs, MRAA_GPIO_OUT);
  mraa_gpio_write(m_cs, 1);
  m_irq = mraa_gpio_init(interruptPin);
  mraa_gpio_dir(m_irq, MRAA_GPIO_IN);
}

RF22::~RF22()
{
  mraa_gpio_isr_exit(m_irq);
  mraa_gpio_close(m_irq);
  mraa_gpio_close(m_cs);
  mraa_spi_stop(m_spi);
}

uint8_t RF22::init()
{
  reset();
  uint8_t type = spiRead(RF22_REG_00_DEVICE_TYPE);
  if (type != RF22_DEVICE_TYPE_RX_TRX && type != RF22_DEVICE_TYPE_TX)
    return 0;
  mraa_gpio_isr(m_irq, MRAA_GPIO_EDGE_FALLING, &RF22::isr, this);
  clearFifo(RF22_FFCLRRX | RF22_FFCLRTX);
  spiWrite(RF22_REG_30_DATA_ACCESS_CONTROL, RF22_ENPACRX | RF22_ENPACTX | RF22_ENCRC | RF22_CRC_16_IBM);
  setPromiscuous(0);
  spiWrite(RF22_REG_33_HEADER_CONTROL2, RF22_HDLEN_4);
  spiWrite(RF22_REG_3A_TRANSMIT_HEADER3, RF22_BROADCAST_ADDRESS);
  spiWrite(RF22_REG_43_HEADER_ENABLE3, 0xff);
  spiWrite(RF22_REG_05_INTERRUPT_ENABLE1, RF22_IPKSENT | RF22_IPKVALID | RF22_ICRCERROR);
  spiWrite(RF22_REG_06_INTERRUPT_ENABLE2, RF22_IPREAVAL);
  setPreambleLength(8);
  uint8_t syncWords[] = {0x2d, 0xd4};
  setSyncWords(syncWords, sizeof(syncWords));
  setFrequency(434.0);
  setModemConfig(FSK_Rb2_4Fd36);
  setTxPower(RF22_TXPOW_8DBM);
  return 1;
}

void RF22::reset()
{
  spiWrite(RF22_REG_07_OPERATING_MODE1, RF22_SWRES);
  // The chip is not ready again until its crystal has restarted
  usleep(10000);
  m_mode = RF22_MODE_IDLE;
}

void RF22::transfer(uint8_t reg, uint8_t* data, uint8_t len)
{
  uint8_t buf[256] = {reg};
  memcpy(buf + 1, data, len);
  std::lock_guard<std::recursive_mutex> lock(m_lock);
  mraa_gpio_write(m_cs, 0);
  mraa_spi_transfer_buf(m_spi, buf, buf, len + 1);
  mraa_gpio_write(m_cs, 1);
  if (!(reg & RF22_SPI_WRITE_MASK))
    memcpy(data, buf + 1, len);
}

uint8_t RF22::spiRead(uint8_t reg)
{
  uint8_t val = 0;
  transfer(reg & ~RF22_SPI_WRITE_MASK, &val, 1);
  return val;
}

void RF22::spiWrite(uint8_t reg, uint8_t val)
{
  transfer(reg | RF22_SPI_WRITE_MASK, &val, 1);
}

void RF22::spiBurstRead(uint8_t reg, uint8_t* dest, uint8_t len)
{
  transfer(reg & ~RF22_SPI_WRITE_MASK, dest, len);
}

void RF22::spiBurstWrite(uint8_t reg, uint8_t* src, uint8_t len)
{
  transfer(reg | RF22_SPI_WRITE_MASK, src, len);
}

uint8_t RF22::statusRead()
{
  return spiRead(RF22_REG_02_DEVICE_STATUS);
}

uint8_t RF22::adcRead(uint8_t adcsel, uint8_t adcref, uint8_t adcgain, uint8_t adcoffs)
{
  spiWrite(RF22_REG_10_ADC_SENSOR_AMP_OFFSET, adcoffs);
  spiWrite(RF22_REG_0F_ADC_CONFIGURATION, adcsel | adcref | adcgain | RF22_ADCSTART);
  while (!(spiRead(RF22_REG_0F_ADC_CONFIGURATION) & RF22_ADCDONE))
    ;
  return spiRead(RF22_REG_11_ADC_VALUE);
}

uint8_t RF22::temperatureRead(uint8_t tsrange, uint8_t tvoffs)
{
  spiWrite(RF22_REG_12_TEMPERATURE_SENSOR_CALIBRATION, tsrange | RF22_ENTSOFFS);
  spiWrite(RF22_REG_13_TEMPERATURE_VALUE_OFFSET, tvoffs);
  return adcRead(RF22_ADCSEL_INTERNAL_TEMPERATURE_SENSOR, RF22_ADCREF_BANDGAP_VOLTAGE);
}

uint16_t RF22::wutRead()
{
  uint8_t value[2];
  spiBurstRead(RF22_REG_17_WAKEUP_TIMER_VALUE1, value, 2);
  return value[0] << 8 | value[1];
}

void RF22::setWutPeriod(uint16_t wtm, uint8_t wtr, uint8_t wtd)
{
  uint8_t period[] = {(uint8_t) (wtr << 2 | wtd), (uint8_t) (wtm >> 8), (uint8_t) wtm};
  spiBurstWrite(RF22_REG_14_WAKEUP_TIMER_PERIOD1, period, 3);
  spiWrite(RF22_REG_07_OPERATING_MODE1, spiRead(RF22_REG_07_OPERATING_MODE1) | RF22_ENWT);
}

uint8_t RF22::setFrequency(float centre, float afcPullInRange)
{
  if (centre < 240.0 || centre > 960.0)
    return 0;
  int hbsel = centre >= 480.0;
  // pull-in range = afclim * (hbsel + 1) * 625 Hz
  double afclim = afcPullInRange * 1600.0 / (hbsel + 1);
  if (afclim > 0xff)
    return 0;
  // centre = 10 MHz * (hbsel + 1) * (fb + 24 + fc / 64000)
  double n = centre / (10.0 * (hbsel + 1)) - 24;
  int fb = n;
  int fc = (n - fb) * 64000 + 0.5;
  uint8_t band[] = {(uint8_t) (RF22_SBSEL | (hbsel ? RF22_HBSEL : 0) | fb), (uint8_t) (fc >> 8), (uint8_t) fc};
  spiBurstWrite(RF22_REG_75_FREQUENCY_BAND_SELECT, band, 3);
  spiWrite(RF22_REG_2A_AFC_LIMITER, afclim);
  return !(statusRead() & RF22_FREQERR);
}

uint8_t RF22::setFHStepSize(uint8_t fhs)
{
  spiWrite(RF22_REG_7A_FREQUENCY_HOPPING_STEP_SIZE, fhs);
  return !(statusRead() & RF22_FREQERR);
}

uint8_t RF22::setFHChannel(uint8_t fhch)
{
  spiWrite(RF22_REG_79_FREQUENCY_HOPPING_CHANNEL_SELECT, fhch);
  return !(statusRead() & RF22_FREQERR);
}

uint8_t RF22::rssiRead()
{
  return spiRead(RF22_REG_26_RSSI);
}

uint8_t RF22::ezmacStatusRead()
{
  return spiRead(RF22_REG_31_EZMAC_STATUS);
}

// The chip clears a FIFO while its bit is set, then the bit must go back to 0
void RF22::clearFifo(uint8_t bits)
{
  spiWrite(RF22_REG_08_OPERATING_MODE2, bits);
  spiWrite(RF22_REG_08_OPERATING_MODE2, 0);
}

// On mraa's interrupt thread on a board, in the caller's thread on the stand-in
void RF22::isr(void* arg)
{
  RF22* rf22 = static_cast<RF22*>(arg);
  uint8_t status[2];
  rf22->spiBurstRead(RF22_REG_03_INTERRUPT_STATUS1, status, 2);
  if (status[0] & RF22_ICRCERROR)
    rf22->clearFifo(RF22_FFCLRRX);
  if (status[0] & RF22_IPKSENT)
    rf22->m_mode = RF22_MODE_IDLE;
  if (status[0] & RF22_IPKVALID) {
    uint8_t len = rf22->spiRead(RF22_REG_4B_RECEIVED_PACKET_LENGTH);
    if (len > RF22_MAX_MESSAGE_LEN)
      len = RF22_MAX_MESSAGE_LEN;
    rf22->spiBurstRead(RF22_REG_7F_FIFO_ACCESS, rf22->m_buf, len);
    rf22->m_bufLen = len;
    rf22->m_rxBufValid = true;
    rf22->setModeIdle();
  }
  if (status[1] & RF22_IPREAVAL)
    rf22->m_lastRssi = rf22->spiRead(RF22_REG_26_RSSI);
}

void RF22::setMode(uint8_t mode)
{
  spiWrite(RF22_REG_07_OPERATING_MODE1, mode);
}

// The mode is recorded first: the interrupt that ends TX or RX may come at once
void RF22::setModeIdle()
{
  if (m_mode != RF22_MODE_IDLE) {
    m_mode = RF22_MODE_IDLE;
    setMode(RF22_XTON);
  }
}

void RF22::setModeRx()
{
  if (m_mode != RF22_MODE_RX) {
    m_mode = RF22_MODE_RX;
    setMode(RF22_XTON | RF22_RXON);
  }
}

void RF22::setModeTx()
{
  if (m_mode != RF22_MODE_TX) {
    m_mode = RF22_MODE_TX;
    setMode(RF22_XTON | RF22_TXON);
  }
}

uint8_t RF22::mode()
{
  return m_mode;
}

void RF22::setTxPower(uint8_t power)
{
  spiWrite(RF22_REG_6D_TX_POWER, power);
}

void RF22::setModemRegisters(ModemConfig* config)
{
  spiWrite(RF22_REG_1C_IF_FILTER_BANDWIDTH, config->reg_1c);
  spiWrite(RF22_REG_1F_CLOCK_RECOVERY_GEARSHIFT_OVERRIDE, config->reg_1f);
  spiBurstWrite(RF22_REG_20_CLOCK_RECOVERY_OVERSAMPLING_RATE, &config->reg_20, 6);
  spiBurstWrite(RF22_REG_2C_OOK_COUNTER_VALUE_1, &config->reg_2c, 3);
  spiWrite(RF22_REG_58_CHARGE_PUMP_CURRENT_TRIMMING, config->reg_58);
  spiWrite(RF22_REG_69_AGC_OVERRIDE1, config->reg_69);
  spiBurstWrite(RF22_REG_6E_TX_DATA_RATE1, &config->reg_6e, 5);
}

uint8_t RF22::setModemConfig(ModemConfigChoice index)
{
  if ((unsigned) index >= sizeof(MODEM_CONFIG_TABLE) / sizeof(ModemConfig))
    return 0;
  ModemConfig config = MODEM_CONFIG_TABLE[index];
  setModemRegisters(&config);
  return 1;
}

void RF22::setPreambleLength(uint8_t nibbles)
{
  spiWrite(RF22_REG_34_PREAMBLE_LENGTH, nibbles);
}

void RF22::setSyncWords(uint8_t* syncWords, uint8_t len)
{
  spiBurstWrite(RF22_REG_36_SYNC_WORD3, syncWords, len);
  spiWrite(RF22_REG_33_HEADER_CONTROL2,
      (spiRead(RF22_REG_33_HEADER_CONTROL2) & ~RF22_SYNCLEN) | (len - 1) << 1);
}

uint8_t RF22::available()
{
  if (!m_rxBufValid && m_mode != RF22_MODE_TX)
    setModeRx();
  return m_rxBufValid;
}

void RF22::waitAvailable()
{
  while (!available())
    ;
}

bool RF22::waitAvailableTimeout(uint32_t timeout)
{
  auto end = std::chrono::steady_clock::now() + std::chrono::milliseconds(timeout);
  while (!available())
    if (std::chrono::steady_clock::now() >= end)
      return false;
  return true;
}

uint8_t RF22::recv(uint8_t* buf, uint8_t* len)
{
  if (!available())
    return 0;
  if (*len > m_bufLen)
    *len = m_bufLen;
  memcpy(buf, m_buf, *len);
  m_rxBufValid = false;
  return 1;
}

uint8_t RF22::send(uint8_t* data, uint8_t len)
{
  if (len > RF22_MAX_MESSAGE_LEN)
    return 0;
  waitPacketSent();
  setModeIdle();
  clearFifo(RF22_FFCLRTX);
  spiWrite(RF22_REG_3E_PACKET_LENGTH, len);
  spiBurstWrite(RF22_REG_7F_FIFO_ACCESS, data, len);
  setModeTx();
  return 1;
}

void RF22::waitPacketSent()
{
  while (m_mode == RF22_MODE_TX)
    ;
}

void RF22::setPromiscuous(uint8_t promiscuous)
{
  spiWrite(RF22_REG_32_HEADER_CONTROL1, promiscuous ? 0 : RF22_BCEN_HEADER3 | RF22_HDCH_HEADER3);
}

uint8_t RF22::headerTo()
{
  return spiRead(RF22_REG_47_RECEIVED_HEADER3);
}

uint8_t RF22::headerFrom()
{
  return spiRead(RF22_REG_48_RECEIVED_HEADER2);
}

uint8_t RF22::headerId()
{
  return spiRead(RF22_REG_49_RECEIVED_HEADER1);
}

uint8_t RF22::headerFlags()
{
  return spiRead(RF22_REG_4A_RECEIVED_HEADER0);
}

uint8_t RF22::lastRssi()
{
  return m_lastRssi;
}

void RF22::printBuffer(const char* prompt, uint8_t* buf, uint8_t len)
{
  printf("%s", prompt);
  for (int i = 0; i < len; i++)
    printf(" %02x", buf[i]);
  printf("\n");
  fflush(stdout);
}
