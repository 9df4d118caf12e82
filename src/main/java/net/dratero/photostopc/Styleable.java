package net.dratero.photostopc;

final class Styleable {
    /**
     * StepView's attributes, in index order: text, helpText, state, animate.
     */
    static final int[] StepView = R.styleable.StepView;
}
