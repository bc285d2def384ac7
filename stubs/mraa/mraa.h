// Stand-in for the mraa I/O library: only what the RF22 driver calls (see mraa.cxx)
#pragma once

#include <stdint.h>

typedef enum { MRAA_SUCCESS = 0 } mraa_result_t;
typedef enum { MRAA_GPIO_OUT = 0, MRAA_GPIO_IN = 1 } mraa_gpio_dir_t;
typedef enum { MRAA_GPIO_EDGE_FALLING = 2 } mraa_gpio_edge_t;
typedef struct _spi* mraa_spi_context;
typedef struct _gpio* mraa_gpio_context;

mraa_spi_context mraa_spi_init(int bus);
mraa_result_t mraa_spi_transfer_buf(mraa_spi_context dev, uint8_t* data, uint8_t* rxbuf, int length);
mraa_result_t mraa_spi_stop(mraa_spi_context dev);
mraa_gpio_context mraa_gpio_init(int pin);
mraa_result_t mraa_gpio_dir(mraa_gpio_context dev, mraa_gpio_dir_t dir);
mraa_result_t mraa_gpio_write(mraa_gpio_context dev, int value);
mraa_result_t mraa_gpio_isr(mraa_gpio_context dev, mraa_gpio_edge_t edge, void (*fptr)(void*), void* args);
mraa_result_t mraa_gpio_isr_exit(mraa_gpio_context dev);
mraa_result_t mraa_gpio_close(mraa_gpio_context dev);
