/* Adds the numbers 1..10, stores the sum in RESULT and prints it on the JTAG UART. */
	.equ	JTAG_UART_BASE, 0xFF201000

	.text
	.global	_start
_start:
	movi	r2, 0			/* sum */
	movi	r3, 1			/* counter */
	movi	r4, 10
LOOP:	add	r2, r2, r3
	addi	r3, r3, 1
	ble	r3, r4, LOOP
	movia	r5, RESULT
	stw	r2, 0(r5)
	movi	r6, 0			/* tens digit */
TENS:	blt	r2, r4, PRINT
	subi	r2, r2, 10
	addi	r6, r6, 1
	br	TENS
PRINT:	movia	r7, JTAG_UART_BASE
	addi	r6, r6, '0'
	stwio	r6, 0(r7)
	addi	r2, r2, '0'
	stwio	r2, 0(r7)
	movi	r6, '\n'
	stwio	r6, 0(r7)
END:	br	END

	.data
RESULT:	.word	0
	.end
