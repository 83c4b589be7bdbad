/*
 * Holds spare Matrix3 objects in one shared ArrayDeque with no size limit. obtain reuses a
 * returned matrix, keeping its old values, or allocates a new one.
 */
package com.dordeza.rplayer.player.exo

/**
 * 临时矩阵对象池
 * 用于矩阵计算时的临时变量，避免频繁创建对象
 */
object TempMatrixPool {
    private val pool = ArrayDeque<Matrix3>()

    /**
     * 从池中获取一个Matrix3对象
     * 如果池为空，则创建新对象
     */
    fun obtain(): Matrix3 {
        return if (pool.isEmpty()) Matrix3() else pool.removeFirst()
    }

    /**
     * 将Matrix3对象归还到池中
     */
    fun recycle(matrix: Matrix3) {
        pool.addLast(matrix)
    }
}
