// Stand-in for mraa and for the RFM22 radios on its SPI bus: neither a board nor a radio is here.
// Each slave-select pin on SPI bus 0 is one radio, kept for the whole process as hardware is.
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
    txFifo.clear();
    rxFifo.clear();
  }

  // Hz: 10 MHz * (hbsel + 1) * (fb + 24 + fc / 64000), plus hopping channel 0x79 times step 0x7a
  double carrier()
  {
    uint8_t band = reg[RF22_REG_75_FREQUENCY_BAND_SELECT];
    return 10e6 * (band & RF22_HBSEL ? 2 : 1) * ((band & 0x1f) + 24 + (reg[0x76] << 8 | reg[0x77]) / 64000.0)
        + 10e3 * reg[0x79] * reg[0x7a];
  }

  // The temperature sensor converts an ambient 25 C by the range in 0x12; other inputs are open
  uint8_t adc(uint8_t config)
  {
    int t = 25, range = reg[RF22_REG_12_TEMPERATURE_SENSOR_CALIBRATION] >> 6;
    if (config & 0x70)
      return 0;
    int val = range == 0 ? (t + 64) * 2 : range == 1 ? t + 64 : range == 2 ? t * 9 / 5 + 32 + 40 : t * 2;
    if (reg[RF22_REG_12_TEMPERATURE_SENSOR_CALIBRATION] & RF22_ENTSOFFS)
      val += (int8_t) reg[RF22_REG_13_TEMPERATURE_VALUE_OFFSET];
    return val;
  }

  // Ticks of the 32.768 kHz clock over 2^wtr since enwt went on, wrapping at wtm (0x15, 0x16)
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
    uint8_t mode = reg[RF22_REG_07_OPERATING_MODE1];
    int band = reg[RF22_REG_75_FREQUENCY_BAND_SELECT] & RF22_HBSEL ? 2 : 1;
    switch (addr) {
    case RF22_REG_02_DEVICE_STATUS:
      val = mode & RF22_RXON ? RF22_CPS_RX : mode & RF22_TXON ? RF22_CPS_TX : 0;
      if (carrier() < 240e6 * band || carrier() >= 480e6 * band)
        val |= RF22_FREQERR;
      break;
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
// The select pin held low, and the register that the transaction's next byte goes to
static int selected = -1, addr = -1;
static bool writing;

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
