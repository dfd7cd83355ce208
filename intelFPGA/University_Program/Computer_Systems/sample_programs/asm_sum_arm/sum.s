/* Adds the numbers 1..10, stores the sum in RESULT and prints it on the JTAG UART. */
	.equ	JTAG_UART_BASE, 0xFF201000

	.text
	.global	_start
_start:
	mov	r0, #0			@ sum
	mov	r1, #1			@ counter
LOOP:	add	r0, r0, r1
	add	r1, r1, #1
	cmp	r1, #10
	ble	LOOP
	ldr	r2, =RESULT
	str	r0, [r2]
	mov	r3, #0			@ tens digit
TENS:	cmp	r0, #10
	blt	PRINT
	sub	r0, r0, #10
	add	r3, r3, #1
	b	TENS
PRINT:	ldr	r2, =JTAG_UART_BASE
	add	r3, r3, #'0'
	str	r3, [r2]
	add	r0, r0, #'0'
	str	r0, [r2]
	mov	r3, #'\n'
	str	r3, [r2]
END:	b	END

	.data
RESULT:	.word	0
	.end
