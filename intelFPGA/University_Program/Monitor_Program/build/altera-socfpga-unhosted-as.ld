/* Linker script for ARM Cortex-A9 assembly programs. The monitor defines arm_program_mem and
   arm_available_mem_size with --defsym; other sections (e.g. .vectors) get --section-start. */
SECTIONS
{
	.vectors : { KEEP(*(.vectors)) }
	.text arm_program_mem : { *(.text .text.*) *(.rodata .rodata.*) }
	.data : { *(.data .data.*) }
	.bss : { *(.bss .bss.*) *(COMMON) }
	ASSERT(. <= arm_program_mem + arm_available_mem_size, "the program does not fit in its memory")
}
