/*
 * Keys one chosen color out of the first input and shows the second input in its place, blending
 * on the GPU with a fragment shader. The shader first sorts the key and each pixel into a hue
 * class. It compares channels only when those classes match, and the thresholds widen with
 * shadowWeight. On the Java side the weight and a four-float key are kept in fields; every setter
 * sends both to the shader through updateUniforms, and the key's fourth element acts as an on/off
 * switch.
 */
package jp.co.cyberagent.android.gpuimage;

import android.opengl.GLES20;

public class GPUImageBackgroundBlendFilter extends GPUImageTwoInputFilter {
    /**
     * Uniform locations, looked up in onInit from the linked program and used by every
     * updateUniforms call.
     */
    private int shadowWeightUniform;
    private int colorRemoveUniform;

    /**
     * Sent as shadowOfWight; each unit adds 80/255 to both the minc and the maxc threshold.
     */
    private float shadowWeight = 0.5f;
    /**
     * Key RGB plus a flag in element 3; all zeros at start, so nothing is keyed until
     * setColorRemove is called.
     */
    private float[] colorRemove = new float[]{0.0f,0.0f,0.0f,0.0f};

    
    /**
     * Keying applies only when the key's alpha is above 0 and the pixel falls in the same hue
     * class as the key: gray, red-dominant, green-dominant or other. With shadowWeight 0.5, minc is
     * 20/255 + 40/255 = 60/255 and maxc is 120/255 per channel. An alpha of 0 selects the second
     * input.
     */
    public static final String BACKGROUND_BLEND_FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " \n" +
            "precision lowp float;\n" +
            "uniform float shadowOfWight;\n" +
            "uniform vec4 colorToRemove;\n" +
            "float gap =  20.0/255.0;\n" +
            "float wight = 80.0/255.0;\n" +
            "float maingap = 15.0/255.0;\n" +
            "\n" +
            "float maincolor(vec3 rgb){\n" +
            "float mc = 0.0;\n" +
            "float rg = abs(rgb.r-rgb.g);\n" +
            "float rb = abs(rgb.r-rgb.b);\n" +
            "float gb = abs(rgb.g-rgb.b);\n" +
            "if(rg < gap && rb < gap*2.0 && gb < gap*2.0){\n" +
            "mc = 0.0;\n" +
            "}else if(rgb.r > rgb.g && rgb.r > rgb.b){\n" +
            "mc = 0.1;\n" +
            "}else if(rgb.g > rgb.r && rgb.g > rgb.b){\n" +
            "mc = 0.2;\n" +
            "}else{\n" +
            "mc = 0.3;\n " +
            "}\n" +
            "return mc;\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "\n" +
            "float alpha = 1.0;\n" +
            "if(colorToRemove.a > 0.0){\n" +
            "float wmain = maincolor(vec3(colorToRemove.rgb));\n" +
            "float cmain = maincolor(vec3(textureColor.rgb));\n" +
            "if(wmain == cmain){\n" +
            "float wr = abs(colorToRemove.r-textureColor.r);\n" +
            "float wg = abs(colorToRemove.g-textureColor.g);\n" +
            "float wb = abs(colorToRemove.b-textureColor.b);\n" +
            "\n" +
            "float minc = gap + shadowOfWight*wight;\n" +
            "float maxc = wight + shadowOfWight*wight;\n" +
            "if(wr < minc && wg < minc && wb < minc){\n" +
            "alpha = 0.0;\n" +
            "}else if(wr < maxc && wg < maxc && wb < maxc){\n" +
            "float cr = textureColor.r/colorToRemove.r;\n" +
            "float cg = textureColor.g / cr;\n" +
            "float cb = textureColor.b / cr;\n" +
            "if(textureColor.r < colorToRemove.r && abs(cg-colorToRemove.g) < gap && abs(cb-colorToRemove.b) < gap){\n" +
            "alpha = 0.0;\n" +
            "}\n" +
            "}\n" +
            "}\n" +
            "}\n" +
            "gl_FragColor = mix(textureColor2,textureColor,alpha);\n" +
            "}";

    public GPUImageBackgroundBlendFilter() {
        super(BACKGROUND_BLEND_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // These strings must match the shader's uniform names; a name that is not found yields
        // location -1.
        shadowWeightUniform = GLES20.glGetUniformLocation(getProgram(), "shadowOfWight");
        colorRemoveUniform = GLES20.glGetUniformLocation(getProgram(), "colorToRemove");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends values that were stored in the fields before the program existed.
        updateUniforms();
    }

    public void updateUniforms(){
        // Both uniforms are rewritten together, so each setter sends the whole state rather than
        // just the value it changed.
        this.setFloat(shadowWeightUniform, shadowWeight);
        this.setFloatVec4(colorRemoveUniform, colorRemove);
    }

    /**
     * No clamping: 1.0 gives minc 100/255 and maxc 160/255, while 0 shrinks them to 20/255 and
     * 80/255.
     */
    public void setMixWeight(float mix){
        this.shadowWeight = mix;
        updateUniforms();
    }

    /**
     * Writing 1 into element 3 turns keying on; the channels are compared with sampled colors,
     * which lie in 0..1.
     */
    public void setColorRemove(float r, float g, float b){
        this.colorRemove[0] = r;
        this.colorRemove[1] = g;
        this.colorRemove[2] = b;
        this.colorRemove[3] = 1.0f;
        updateUniforms();
    }

    /**
     * Zeroing the flag keeps the shader's alpha at 1, so the output is the first input unchanged.
     */
    public void clearColorRemove(){
        this.colorRemove[0] = 0.0f;
        this.colorRemove[1] = 0.0f;
        this.colorRemove[2] = 0.0f;
        this.colorRemove[3] = 0.0f;
        updateUniforms();
    }

    public float getMixWeight(){
        return shadowWeight;
    }
}
