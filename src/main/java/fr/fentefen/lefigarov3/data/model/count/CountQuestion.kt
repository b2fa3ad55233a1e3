/*
 * Holds one counting puzzle read by Gson: the given numbers, the target, the closest reachable
 * value, and a solution stored as a flat list of operations that allOperations turns into readable
 * lines.
 */
package fr.fentefen.lefigarov3.data.model.count

import com.google.gson.annotations.SerializedName

import fr.fenbelix.crosswords.ui.fragments.cir.CountItRightFragment

class CountQuestion(
    @SerializedName("n") val numbers: IntArray,
    @SerializedName("r") val result: Int,
    @SerializedName("c") val closestSolution: Int,
    @SerializedName("s") val solution: ArrayList<Int>
) {

    val allOperations: ArrayList<String> get() {
        val result = ArrayList<String>()
        // The solution is read as triples (a, op, b), and integer division drops any leftover one
        // or two elements, so 7 entries give two operations.
        val operationsCount = solution.size / 3
        for (i in 0 until operationsCount) {
            val a = solution[i * 3]
            val op = solution[i * 3 + 1]
            val b = solution[i * 3 + 2]
            result.add(buildSingleOperation(a, op, b))
        }
        return result
    }

    private fun buildSingleOperation(a: Int, op: Int, b: Int): String {
        var result = 0
        when (op) {
            CountItRightFragment.OPERATION_PLUS -> result = a + b
            CountItRightFragment.OPERATION_MINUS -> result = a - b
            // Integer division truncates, so 7 / 2 shows "= 3", and a b of 0 throws
            // ArithmeticException. An op that matches no branch leaves result at 0.
            CountItRightFragment.OPERATION_DIVIDE -> result = a / b
            CountItRightFragment.OPERATION_MULTIPLE -> result = a * b
        }
        return a.toString() + " " + CountItRightFragment.OPERATIONS_TEXT[op] + " " + b + " = " + result
    }

}
