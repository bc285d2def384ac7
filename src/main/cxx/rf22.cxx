// Register map and formulas from the Si443x datasheet
#include <cstring>
#include <unistd.h>
#include "rf22.hpp"

RF22::RF22(int slaveSelectPin, int interruptPin, int spiBus)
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
  spiWrite(RF22_REG_32_HEADER_CONTROL1, RF22_BCEN_HEADER3 | RF22_HDCH_HEADER3);
  spiWrite(RF22_REG_33_HEADER_CONTROL2, RF22_HDLEN_4 | RF22_SYNCLEN_2);
  spiWrite(RF22_REG_3A_TRANSMIT_HEADER3, RF22_BROADCAST_ADDRESS);
  spiWrite(RF22_REG_43_HEADER_ENABLE3, 0xff);
  spiWrite(RF22_REG_05_INTERRUPT_ENABLE1, RF22_IPKSENT | RF22_IPKVALID | RF22_ICRCERROR);
  spiWrite(RF22_REG_06_INTERRUPT_ENABLE2, RF22_IPREAVAL);
  return 1;
}

void RF22::reset()
{
  spiWrite(RF22_REG_07_OPERATING_MODE1, RF22_SWRES);
  // The chip is not ready again until its crystal has restarted
  usleep(10000);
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

void RF22::isr(void* arg)
{
  RF22* rf22 = static_cast<RF22*>(arg);
  uint8_t status[2];
  rf22->spiBurstRead(RF22_REG_03_INTERRUPT_STATUS1, status, 2);
}
