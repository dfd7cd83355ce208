/* Linker script for Nios II assembly programs. The monitor defines nasys_program_mem and
   nasys_data_mem with --defsym (data follows the code when both are equal) and places any other
   section (.reset, .exceptions) with --section-start. */
SECTIONS
{
	.text nasys_program_mem : { *(.text .text.*) *(.rodata .rodata.*) }
	.data MAX(., nasys_data_mem) : { *(.data .data.*) }
	.bss : { *(.bss .bss.*) *(COMMON) }
}
