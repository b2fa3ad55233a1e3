package fr.fentefen.lefigarov3.data.model.sudoku

/**
 * One difficulty of sudoku/configuration.json: its grids are numbered from 1 to count, and those
 * numbered above free are restricted.
 */
class DifficultyHelper(val id: String, val name: String, val count: Int, val free: Int)
