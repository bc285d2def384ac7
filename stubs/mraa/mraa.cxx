// Stand-in for mraa and the RFM22 radios on its SPI bus, as neither is here. Each slave-select pin on
// bus 0 is one radio, kept for the whole process.
#include <algorithm>
#include <chrono>
#include <cstring>
#include <map>
#include <vector>
#include "rf22.hpp"

#define NOISE_FLOOR 0x20

struct _spi {
  int bus;
};
struct _gpio {
  int pin;
  void (*isr)(void*);
  void* arg;
};

struct Radio;
static void transmit(Radio& sender);

struct Radio {
  uint8_t reg[128];
  std::vector<uint8_t> txFifo, rxFifo;
  std::chrono::steady_clock::time_point wutStart;

  Radio() { reset(); }

  void reset()
  {
    memset(reg, 0, sizeof(reg));
    reg[RF22_REG_00_DEVICE_TYPE] = RF22_DEVICE_TYPE_RX_TRX;
    reg[0x01] = 0x06; // version: B1
    reg[RF22_REG_07_OPERATING_MODE1] = RF22_XTON;
    reg[RF22_REG_26_RSSI] = NOISE_FLOOR;
    reg[0x35] = 0x2a; // preamble detection threshold: 5 nibbles
    txFifo.clear();
    rxFifo.clear();
  }

  // Hz, with hopping channel 0x79 times step 0x7a
  double carrier()
  {
    uint8_t band = reg[RF22_REG_75_FREQUENCY_BAND_SELECT];
    return 10e6 * (band & RF22_HBSEL ? 2 : 1) * ((band & 0x1f) + 24 + (reg[0x76] << 8 | reg[0x77]) / 64000.0)
        + 10e3 * reg[0x79] * reg[0x7a];
  }

  // The sensor reads 25 C in the range of 0x12; other inputs are open
  uint8_t adc(uint8_t config)
  {
    uint8_t ts = reg[RF22_REG_12_TEMPERATURE_SENSOR_CALIBRATION];
    // -64..64 C by 0.5, -64..192 C by 1, -40..216 F by 1, 0..128 C by 0.5
    int steps[] = {(25 + 64) * 2, 25 + 64, 25 * 9 / 5 + 32 + 40, 25 * 2};
    if (config & 0x70)
      return 0;
    return steps[ts >> 6] + (ts & RF22_ENTSOFFS ? (int8_t) reg[RF22_REG_13_TEMPERATURE_VALUE_OFFSET] : 0);
  }

  // 32.768 kHz over 2^wtr since enwt went on, wrapping at wtm (0x15, 0x16)
  uint16_t wut()
  {
    int wtm = reg[0x15] << 8 | reg[0x16];
    if (!(reg[RF22_REG_07_OPERATING_MODE1] & RF22_ENWT) || !wtm)
      return 0;
    double s = std::chrono::duration<double>(std::chrono::steady_clock::now() - wutStart).count();
    return (long) (s * 32768 / (1 << (reg[RF22_REG_14_WAKEUP_TIMER_PERIOD1] >> 2 & 0x0f))) % wtm;
  }

  uint8_t read(uint8_t addr)
  {
    uint8_t val = reg[addr];
    switch (addr) {
    case RF22_REG_02_DEVICE_STATUS: {
      uint8_t mode = reg[RF22_REG_07_OPERATING_MODE1];
      double low = reg[RF22_REG_75_FREQUENCY_BAND_SELECT] & RF22_HBSEL ? 480e6 : 240e6, f = carrier();
      val = mode & RF22_RXON ? RF22_CPS_RX : mode & RF22_TXON ? RF22_CPS_TX : 0;
      if (f < low || f >= 2 * low)
        val |= RF22_FREQERR;
      break;
    }
    case RF22_REG_17_WAKEUP_TIMER_VALUE1:
      val = wut() >> 8;
      break;
    case RF22_REG_17_WAKEUP_TIMER_VALUE1 + 1:
      val = wut();
      break;
    case RF22_REG_03_INTERRUPT_STATUS1:
    case RF22_REG_04_INTERRUPT_STATUS2:
      reg[addr] = 0;
      break;
    case RF22_REG_7F_FIFO_ACCESS:
      val = 0;
      if (!rxFifo.empty()) {
        val = rxFifo.front();
        rxFifo.erase(rxFifo.begin());
      }
    }
    return val;
  }

  void write(uint8_t addr, uint8_t val)
  {
    if (addr == RF22_REG_07_OPERATING_MODE1 && val & RF22_SWRES)
      return reset();
    if (addr == RF22_REG_07_OPERATING_MODE1 && val & RF22_ENWT && !(reg[addr] & RF22_ENWT))
      wutStart = std::chrono::steady_clock::now();
    // Done is the start bit, read back
    if (addr == RF22_REG_0F_ADC_CONFIGURATION && val & RF22_ADCSTART)
      reg[RF22_REG_11_ADC_VALUE] = adc(val);
    if (addr == RF22_REG_7F_FIFO_ACCESS) {
      if (txFifo.size() < RF22_MAX_MESSAGE_LEN)
        txFifo.push_back(val);
      return;
    }
    reg[addr] = val;
    if (addr == RF22_REG_07_OPERATING_MODE1 && val & RF22_TXON)
      transmit(*this);
    if (addr == RF22_REG_08_OPERATING_MODE2) {
      if (val & RF22_FFCLRRX)
        rxFifo.clear();
      if (val & RF22_FFCLRTX)
        txFifo.clear();
    }
  }
};

static std::map<int, Radio> radios;
static std::vector<_gpio*> handlers;
// The select pin held low, and the register of the transaction's next byte
static int selected = -1, addr = -1;
static bool writing, inRound;

// Same carrier, modem and sync words, and enough preamble
static bool hears(Radio& sender, Radio& receiver)
{
  uint8_t *s = sender.reg, *r = receiver.reg;
  return sender.carrier() == receiver.carrier() && !memcmp(s + 0x6e, r + 0x6e, 5)
      && (s[0x33] & RF22_SYNCLEN) == (r[0x33] & RF22_SYNCLEN)
      && !memcmp(s + 0x36, r + 0x36, (s[0x33] & RF22_SYNCLEN) / 2 + 1) && s[0x34] >= r[0x35] >> 3;
}

// 0x32's hdch and bcen bits check headers 3 to 0, under enables 0x43-0x46
static bool accepts(Radio& sender, Radio& receiver)
{
  uint8_t control = receiver.reg[RF22_REG_32_HEADER_CONTROL1];
  for (int i = 0; i < 4; i++) {
    uint8_t header = sender.reg[0x3a + i], enable = receiver.reg[0x43 + i];
    bool broadcast = control & (0x80 >> i) && header == RF22_BROADCAST_ADDRESS;
    if (control & (0x08 >> i) && (header & enable) != (receiver.reg[0x3f + i] & enable) && !broadcast)
      return false;
  }
  return true;
}

static void transmit(Radio& sender)
{
  uint8_t* s = sender.reg;
  size_t len = std::min<size_t>(s[RF22_REG_3E_PACKET_LENGTH], sender.txFifo.size());
  bool data = (s[0x71] & 0x30) == RF22_DTMOD_FIFO && s[0x71] & 0x03;
  for (auto& [pin, receiver] : radios) {
    uint8_t* r = receiver.reg;
    if (&receiver == &sender || !(r[RF22_REG_07_OPERATING_MODE1] & RF22_RXON) || !data || !hears(sender, receiver))
      continue;
    r[RF22_REG_04_INTERRUPT_STATUS2] |= RF22_IPREAVAL;
    r[RF22_REG_26_RSSI] = NOISE_FLOOR + 0x40 + 0x10 * (s[RF22_REG_6D_TX_POWER] & 0x07);
    if (!accepts(sender, receiver))
      continue;
    receiver.rxFifo.assign(sender.txFifo.begin(), sender.txFifo.begin() + len);
    r[RF22_REG_4B_RECEIVED_PACKET_LENGTH] = len;
    memcpy(r + RF22_REG_47_RECEIVED_HEADER3, s + RF22_REG_3A_TRANSMIT_HEADER3, 4);
    r[RF22_REG_03_INTERRUPT_STATUS1] |= RF22_IPKVALID;
    r[RF22_REG_31_EZMAC_STATUS] |= 0x08; // pkvalid
    r[RF22_REG_07_OPERATING_MODE1] &= ~RF22_RXON;
  }
  sender.txFifo.clear();
  s[RF22_REG_07_OPERATING_MODE1] &= ~RF22_TXON;
  s[RF22_REG_03_INTERRUPT_STATUS1] |= RF22_IPKSENT;
  s[RF22_REG_31_EZMAC_STATUS] |= 0x01; // pksent
}

// The interrupt lines are wired together: while one is pending, every handler runs once
static void interrupt()
{
  bool pending = false;
  for (auto& [pin, radio] : radios)
    pending |= (radio.reg[0x03] & radio.reg[0x05]) || (radio.reg[0x04] & radio.reg[0x06]);
  if (!pending || inRound)
    return;
  inRound = true;
  for (_gpio* handler : std::vector<_gpio*>(handlers))
    handler->isr(handler->arg);
  inRound = false;
}

mraa_spi_context mraa_spi_init(int bus)
{
  return new _spi{bus};
}

mraa_result_t mraa_spi_transfer_buf(mraa_spi_context dev, uint8_t* data, uint8_t* rxbuf, int length)
{
  for (int i = 0; i < length; i++) {
    uint8_t in = 0xff;
    if (dev->bus == 0 && selected >= 0) {
      in = 0;
      if (addr < 0) {
        addr = data[i] & ~RF22_SPI_WRITE_MASK;
        writing = data[i] & RF22_SPI_WRITE_MASK;
      } else {
        Radio& radio = radios[selected];
        if (writing)
          radio.write(addr, data[i]);
        else
          in = radio.read(addr);
        if (addr != RF22_REG_7F_FIFO_ACCESS)
          addr = (addr + 1) & 0x7f;
      }
    }
    rxbuf[i] = in;
  }
  return MRAA_SUCCESS;
}

mraa_result_t mraa_spi_stop(mraa_spi_context dev)
{
  delete dev;
  return MRAA_SUCCESS;
}

mraa_gpio_context mraa_gpio_init(int pin)
{
  return new _gpio{pin, nullptr, nullptr};
}

mraa_result_t mraa_gpio_dir(mraa_gpio_context, mraa_gpio_dir_t)
{
  return MRAA_SUCCESS;
}

// A select pin going low starts a transaction, going high ends it
mraa_result_t mraa_gpio_write(mraa_gpio_context dev, int value)
{
  if (!value) {
    selected = dev->pin;
    addr = -1;
  } else if (selected == dev->pin) {
    selected = -1;
    interrupt();
  }
  return MRAA_SUCCESS;
}

mraa_result_t mraa_gpio_isr(mraa_gpio_context dev, mraa_gpio_edge_t, void (*fptr)(void*), void* args)
{
  dev->isr = fptr;
  dev->arg = args;
  handlers.push_back(dev);
  return MRAA_SUCCESS;
}

mraa_result_t mraa_gpio_isr_exit(mraa_gpio_context dev)
{
  handlers.erase(std::remove(handlers.begin(), handlers.end(), dev), handlers.end());
  return MRAA_SUCCESS;
}

mraa_result_t mraa_gpio_close(mraa_gpio_context dev)
{
  delete dev;
  return MRAA_SUCCESS;
}
