/* Linker script for Nios II C programs. The monitor defines nasys_program_mem, nasys_data_mem and
   the stack top nasys_stack_top with --defsym and places any other section (.reset, .exceptions)
   with --section-start. */
ENTRY(_start)
SECTIONS
{
	.text nasys_program_mem : { KEEP(*(.init)) *(.text .text.*) *(.rodata .rodata.*) }
	.data MAX(., nasys_data_mem) : { *(.data .data.*) *(.sdata .sdata.*) }
	.bss : { __bss_start = .; *(.bss .bss.*) *(.sbss .sbss.*) *(COMMON) __bss_end = .; }
	end = .; _end = .;
	__alt_stack_pointer = nasys_stack_top;
}
