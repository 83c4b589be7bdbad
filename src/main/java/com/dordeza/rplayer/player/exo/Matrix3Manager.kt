package com.dordeza.rplayer.player.exo

import android.opengl.GLES20

/**
 * Matrix3 矩阵管理器
 * 提供矩阵计算和缓存能力
 */
class Matrix3Manager {
    private val workMatrix = Matrix3()
    /**
     * Both getters share this array, and the next call overwrites what they return, so copy it to
     * keep it.
     */
    private val outputArray = FloatArray(9)

    // 缓存机制（用于陀螺仪）
    private var isCacheValid = false
    private var cachedX = 0f
    private var cachedY = 0f
    private var cachedZ = 0f
    private val cachedMatrix = Matrix3()

    /**
     * 获取旋转矩阵（返回FloatArray，用于OpenGL）
     * 相乘顺序：先Y轴，再Z轴，最后X轴
     *
     * @param x 绕X轴角度（弧度）
     * @param y 绕Y轴角度（弧度）
     * @param z 绕Z轴角度（弧度）
     * @return 9元素的旋转矩阵（column-major格式）
     */
    fun getRotationMatrix(x: Float, y: Float, z: Float): FloatArray {
        // Builds Ry·Rz·Rx, so on a column vector X acts first, then Z, then Y. Rotations do not
        // commute, so this order matters.
        Matrix3.setIdentity(workMatrix)
        // 先乘y和z旋转，再乘x旋转
        Matrix3.rotateInPlace(workMatrix, y, 0f, 1f, 0f)
        Matrix3.rotateInPlace(workMatrix, z, 0f, 0f, 1f)
        Matrix3.rotateInPlace(workMatrix, x, 1f, 0f, 0f)
        workMatrix.fillFloatArray(outputArray)
        return outputArray
    }

    /**
     * 获取缓存的旋转矩阵（角度不变时不重新计算）
     * 相乘顺序：先Y轴，再Z轴，最后X轴
     *
     * @param x 绕X轴角度（弧度）
     * @param y 绕Y轴角度（弧度）
     * @param z 绕Z轴角度（弧度）
     * @return 9元素的旋转矩阵（column-major格式）
     */
    fun getCachedRotationMatrix(x: Float, y: Float, z: Float): FloatArray {
        // Compares floats exactly. A NaN angle never matches, so it recomputes on every call.
        if (!isCacheValid ||
            cachedX != x || cachedY != y || cachedZ != z) {
            cachedX = x
            cachedY = y
            cachedZ = z

            Matrix3.setIdentity(cachedMatrix)
            Matrix3.rotateInPlace(cachedMatrix, y, 0f, 1f, 0f)  // 先Y轴
            Matrix3.rotateInPlace(cachedMatrix, z, 0f, 0f, 1f)  // 再Z轴
            Matrix3.rotateInPlace(cachedMatrix, x, 1f, 0f, 0f)  // 最后X轴

            isCacheValid = true
        }

        // Refilled even on a cache hit, since getRotationMatrix may have overwritten outputArray.
        cachedMatrix.fillFloatArray(outputArray)
        return outputArray
    }

    /**
     * 更新Matrix3
     * 相乘顺序：先Y轴，再Z轴，最后X轴
     *
     * @param target 目标矩阵（原地修改）
     * @param x 绕X轴角度（弧度）
     * @param y 绕Y轴角度（弧度）
     * @param z 绕Z轴角度（弧度）
     */
    fun updateRotationMatrix(target: Matrix3, x: Float, y: Float, z: Float) {
        Matrix3.setIdentity(target)
        // 先乘y和z旋转，再乘x旋转
        Matrix3.rotateInPlace(target, y, 0f, 1f, 0f)
        Matrix3.rotateInPlace(target, z, 0f, 0f, 1f)
        Matrix3.rotateInPlace(target, x, 1f, 0f, 0f)
    }

    /**
     * 上传矩阵到shader（辅助方法）
     * 注意：Y轴取反
     *
     * @param location shader中的矩阵Uniform位置
     * @param x 绕X轴角度（弧度）
     * @param y 绕Y轴角度（弧度，会取反）
     * @param z 绕Z轴角度（弧度）
     */
    fun uploadRotationMatrix(location: Int, x: Float, y: Float, z: Float) {
        // The cache key stores the negated y. This must run on the GL thread with the target
        // program bound.
        val matrix = getCachedRotationMatrix(x, -y, z)
        GLES20.glUniformMatrix3fv(location, 1, false, matrix, 0)
    }

    /**
     * 清除缓存
     */
    fun invalidateCache() {
        isCacheValid = false
    }
}
