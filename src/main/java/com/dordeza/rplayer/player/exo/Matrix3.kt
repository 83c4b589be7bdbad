/*
 * Holds a mutable 3x3 float matrix, where nRC is row R and column C, plus static helpers that
 * write results into existing instances. rotateInPlace borrows a scratch matrix from
 * TempMatrixPool, builds an axis-angle rotation in it, right-multiplies the target by it and
 * returns the scratch matrix to the pool. fillFloatArray then exports the matrix in column-major
 * order, as glUniformMatrix3fv expects when transpose is false.
 */
package com.dordeza.rplayer.player.exo

import kotlin.math.cos
import kotlin.math.sin

/**
 * 可变 Matrix3 矩阵（避免每次 new FloatArray）
 * - 使用可变对象在原地修改
 */
data class Matrix3(
    var n11: Float = 0f, var n12: Float = 0f, var n13: Float = 0f,
    var n21: Float = 0f, var n22: Float = 0f, var n23: Float = 0f,
    var n31: Float = 0f, var n32: Float = 0f, var n33: Float = 0f
) {
    companion object {
        /**
         * 设置为单位矩阵
         */
        fun setIdentity(target: Matrix3) {
            target.n11 = 1f; target.n12 = 0f; target.n13 = 0f
            target.n21 = 0f; target.n22 = 1f; target.n23 = 0f
            target.n31 = 0f; target.n32 = 0f; target.n33 = 1f
        }

        /**
         * 绕指定轴构建旋转矩阵（原地修改）
         * @param target 输出矩阵
         * @param angle 旋转角度（弧度）
         * @param axisX X轴分量
         * @param axisY Y轴分量
         * @param axisZ Z轴分量
         */
        fun setRotationMatrix(target: Matrix3, angle: Float, axisX: Float, axisY: Float, axisZ: Float) {
            // Exact zero takes a shortcut, but the result equals the general formula: s=0, c=1 and
            // t=0 leave only the diagonal ones, whatever the axis.
            if (angle == 0f) {
                setIdentity(target)
                return
            }

            // Axis-angle rotation formula, which assumes a unit-length axis; a longer or shorter
            // axis gives a matrix that is not a pure rotation. For example, angle π/2 about
            // (0,0,1) gives s=1, c=0, t=1, so n12=-1, n21=1, n33=1, and (1,0,0) maps to (0,1,0).
            val s = sin(angle)
            val c = cos(angle)
            val t = 1f - c

            target.n11 = axisX * axisX * t + c
            target.n12 = axisX * axisY * t - axisZ * s
            target.n13 = axisX * axisZ * t + axisY * s

            target.n21 = axisX * axisY * t + axisZ * s
            target.n22 = axisY * axisY * t + c
            target.n23 = axisY * axisZ * t - axisX * s

            target.n31 = axisX * axisZ * t - axisY * s
            target.n32 = axisY * axisZ * t + axisX * s
            target.n33 = c + axisZ * axisZ * t
        }

        /**
         * 矩阵乘法（原地修改）
         * @param a 左矩阵
         * @param b 右矩阵
         * @param result 输出矩阵
         */
        fun multiplyInPlace(a: Matrix3, b: Matrix3, result: Matrix3) {
            // All nine products go into locals before any write, so result may be the same object
            // as a or b. rotateInPlace depends on this, since it passes target as both a and
            // result.
            val r11 = a.n11 * b.n11 + a.n12 * b.n21 + a.n13 * b.n31
            val r12 = a.n11 * b.n12 + a.n12 * b.n22 + a.n13 * b.n32
            val r13 = a.n11 * b.n13 + a.n12 * b.n23 + a.n13 * b.n33

            val r21 = a.n21 * b.n11 + a.n22 * b.n21 + a.n23 * b.n31
            val r22 = a.n21 * b.n12 + a.n22 * b.n22 + a.n23 * b.n32
            val r23 = a.n21 * b.n13 + a.n22 * b.n23 + a.n23 * b.n33

            val r31 = a.n31 * b.n11 + a.n32 * b.n21 + a.n33 * b.n31
            val r32 = a.n31 * b.n12 + a.n32 * b.n22 + a.n33 * b.n32
            val r33 = a.n31 * b.n13 + a.n32 * b.n23 + a.n33 * b.n33

            result.n11 = r11; result.n12 = r12; result.n13 = r13
            result.n21 = r21; result.n22 = r22; result.n23 = r23
            result.n31 = r31; result.n32 = r32; result.n33 = r33
        }

        /**
         * 绕轴旋转矩阵（原地修改）
         * @param target 矩阵
         * @param angle 旋转角度（弧度）
         * @param axisX X轴分量
         * @param axisY Y轴分量
         * @param axisZ Z轴分量
         */
        fun rotateInPlace(target: Matrix3, angle: Float, axisX: Float, axisY: Float, axisZ: Float) {
            // Any matrix taken from the pool must be recycled, and the pool may return one holding
            // stale values. setRotationMatrix overwrites all nine fields, so the stale values
            // never leak into the result.
            val temp = TempMatrixPool.obtain()
            setRotationMatrix(temp, angle, axisX, axisY, axisZ)
            // Computes target = target × R, putting the new rotation on the right. After several
            // calls, the rotation added last is the first to act on a column vector.
            multiplyInPlace(target, temp, target)
            TempMatrixPool.recycle(temp)
        }
    }

    /**
     * 将矩阵写入FloatArray（column-major格式，用于OpenGL）
     * @param array 目标数组，需要9个元素
     * @param offset 起始偏移量
     */
    fun fillFloatArray(array: FloatArray, offset: Int = 0) {
        // Writes column 1 (n11, n21, n31) first, then columns 2 and 3. The array needs at least
        // offset+9 elements, or the array write throws.
        array[offset + 0] = n11
        array[offset + 1] = n21
        array[offset + 2] = n31

        array[offset + 3] = n12
        array[offset + 4] = n22
        array[offset + 5] = n32

        array[offset + 6] = n13
        array[offset + 7] = n23
        array[offset + 8] = n33
    }

    /**
     * 从另一个矩阵复制数值到当前矩阵
     */
    fun copyFrom(other: Matrix3) {
        n11 = other.n11; n12 = other.n12; n13 = other.n13
        n21 = other.n21; n22 = other.n22; n23 = other.n23
        n31 = other.n31; n32 = other.n32; n33 = other.n33
    }
}
