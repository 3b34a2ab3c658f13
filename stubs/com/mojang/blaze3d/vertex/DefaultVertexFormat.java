/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the built-in vertex layouts.
 */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** NEW_ENTITY */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");
    /** POSITION_COLOR */
    public static final VertexFormat f_85815_ = new VertexFormat("position_color");
    /** POSITION_TEX_COLOR */
    public static final VertexFormat f_85819_ = new VertexFormat("position_tex_color");
    /** POSITION_COLOR_NORMAL */
    public static final VertexFormat f_166851_ = new VertexFormat("position_color_normal");
}
