/*
 * Sorted intervals are grouped into clusters while each start falls before the cluster's furthest
 * end. flush then assigns each cluster's columns greedily and writes them into out, and every
 * member of a cluster shares one column count.
 */
package com.alrerix.android.ui

/// Atribui colunas a intervalos que se sobrepõem. Clusters são grupos
/// conectados por sobreposição; dentro de um cluster cada intervalo pega a
/// primeira coluna livre em seu início. Intervalos sem sobreposição ficam
/// numa coluna só.
///
/// Ordena por início, depois por fim (decrescente), depois por id, então o
/// layout é determinístico.
fun calendarColumns(intervals: List<CalendarInterval>): Map<String, CalendarColumn> {
    val out = mutableMapOf<String, CalendarColumn>()
    var cluster = mutableListOf<CalendarInterval>()
    var clusterEnd = -1

    fun flush() {
        // columnEnds[c] = fim do último intervalo alocado na coluna c; a
        // primeira coluna cujo fim não passa do início do intervalo está livre.
        val columnEnds = mutableListOf<Int>()
        val isLast = mutableMapOf<String, Int>()
        for (iv in cluster) {
            // For A [0,60], B [30,90] and C [60,120], A takes lane 0. B finds no free lane and
            // opens lane 1. C reuses lane 0 because 60 <= 60, so all three get 2 columns.
            var lane = columnEnds.indexOfFirst { it <= iv.start }
            if (lane < 0) {
                lane = columnEnds.size
                columnEnds.add(iv.end)
            } else {
                columnEnds[lane] = iv.end
            }
            isLast[iv.id] = lane
        }
        val lanes = columnEnds.size
        for ((id, lane) in isLast) out[id] = CalendarColumn(lane, lanes)
        cluster = mutableListOf()
    }

    for (iv in intervals.sortedWith(
        compareBy<CalendarInterval> { it.start }.thenByDescending { it.end }.thenBy { it.id },
    )) {
        // Touching intervals don't overlap: after A [0,60], B [60,90] has 60 >= 60, so it starts a
        // new cluster with its own column count.
        if (iv.start >= clusterEnd) flush()
        cluster.add(iv)
        if (cluster.size == 1) clusterEnd = iv.end else clusterEnd = maxOf(clusterEnd, iv.end)
    }
    flush()
    return out
}
