package org.vo;

import java.io.Serializable;

/**
 * 值对象基类，DAO的入参和出参
 */
public abstract class Vo implements Serializable {
}
