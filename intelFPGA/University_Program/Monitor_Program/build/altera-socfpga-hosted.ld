/* Linker script for ARM Cortex-A9 C programs with the semihosted newlib runtime. The monitor
   defines arm_program_mem, arm_available_mem_size and the stack top __cs3_stack with --defsym;
   other sections (e.g. .vectors) get --section-start. */
ENTRY(_start)
SECTIONS
{
	.vectors : { KEEP(*(.vectors)) }
	.text arm_program_mem : { KEEP(*(.init)) KEEP(*(.fini)) *(.text .text.*) *(.rodata .rodata.*) }
	.ARM.exidx : { __exidx_start = .; *(.ARM.exidx*) __exidx_end = .; }
	.preinit_array : { PROVIDE_HIDDEN(__preinit_array_start = .); KEEP(*(.preinit_array)) PROVIDE_HIDDEN(__preinit_array_end = .); }
	.init_array : { PROVIDE_HIDDEN(__init_array_start = .); KEEP(*(SORT(.init_array.*) .init_array)) PROVIDE_HIDDEN(__init_array_end = .); }
	.fini_array : { PROVIDE_HIDDEN(__fini_array_start = .); KEEP(*(SORT(.fini_array.*) .fini_array)) PROVIDE_HIDDEN(__fini_array_end = .); }
	.data : { *(.data .data.*) }
	.bss : { __bss_start__ = .; *(.bss .bss.*) *(COMMON) . = ALIGN(8); __bss_end__ = .; }
	end = .; _end = .; __end__ = .;
	__stack = __cs3_stack;
	ASSERT(. <= arm_program_mem + arm_available_mem_size, "the program does not fit in its memory")
}
