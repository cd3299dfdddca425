/*
 * Block type for the terminal that adds sound set field_11533 and the values 1.0 and 10.0 on top
 * of the caller's properties.
 */
package com.telraria.block;

import net.minecraft.class_2248;
import net.minecraft.class_2498;
import net.minecraft.class_4970;

public class TelraRiaBlock extends class_2248 {
    public TelraRiaBlock(class_4970.class_2251 properties) {
        super(properties
                .method_9626(class_2498.field_11533)
                .method_9629(1.0f, 10.0f));
    }
}
