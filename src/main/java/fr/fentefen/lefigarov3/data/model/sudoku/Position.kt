package fr.fentefen.lefigarov3.data.model.sudoku

/**
 * A cell of the sudoku grid: column x and row y, from 0.
 */
class Position(val x: Int, val y: Int)
