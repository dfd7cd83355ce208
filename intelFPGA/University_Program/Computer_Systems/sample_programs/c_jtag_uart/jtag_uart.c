/* Prints a greeting and the sum of the squares of 1..10 through the JTAG UART. */
#ifndef _JTAG_UART_BASE
#define _JTAG_UART_BASE 0xFF201000u
#endif
#define JTAG_UART ((volatile int *) _JTAG_UART_BASE)

int squares[10];

static void put_char(char c)
{
	while ((JTAG_UART[1] & 0xFFFF0000) == 0)	/* wait for room in the write FIFO */
		;
	JTAG_UART[0] = c;
}

static void put_string(const char *s)
{
	while (*s)
		put_char(*s++);
}

static void put_number(int n)
{
	char digits[12];
	int i = 0;
	do {
		digits[i++] = '0' + n % 10;
		n /= 10;
	} while (n > 0);
	while (i > 0)
		put_char(digits[--i]);
}

int main(void)
{
	int i, sum = 0;
	put_string("Hello from the JTAG UART\n");
	for (i = 0; i < 10; i++) {
		squares[i] = (i + 1) * (i + 1);
		sum += squares[i];
	}
	put_string("Sum of the squares of 1..10: ");
	put_number(sum);
	put_char('\n');
	while (1)
		;
	return 0;
}
