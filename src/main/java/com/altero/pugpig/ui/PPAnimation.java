/*
 * Four Animation subclasses, each interpolating linearly on the interpolated time the framework
 * passes to applyTransformation. GenericAnimation hands that time to a callback and can run a
 * completion at the end. MatrixAnimation blends the scale and translation of two matrices into the
 * animation's Transformation. ZoomAnimation and SlideAnimation capture the view's current
 * translation and scale when constructed and write new values straight onto the view, so they
 * should be created just before they start.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.altero.pugpig.util.RunnableWith;

public class PPAnimation
{
    //Basic Animations
    public static class GenericAnimation extends Animation {
        /**
         * Receives the interpolated time on every frame and does all of the animation's visible
         * work.
         */
        private RunnableWith<Float> animationStep;

        public GenericAnimation(long durationInMilliseconds, RunnableWith<Float> animationStep, final Runnable completion) {
            this.animationStep = animationStep;
            setDuration(durationInMilliseconds);
            // A listener is attached only when a completion is given; it runs the completion once,
            // when the animation ends.
            if (completion != null) {
                setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        completion.run();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }

        protected void applyTransformation(float interpolatedTime, Transformation t) {
            animationStep.run(interpolatedTime);
        }
    }

    public static class MatrixAnimation extends Animation {
        private float[] to = new float[9];
        private float[] from = new float[9];

        public MatrixAnimation(Matrix from, Matrix to) {
            from.getValues(this.from);
            to.getValues(this.to);
        }

        /**
         * Only entries 0 (X scale), 2 (X translation) and 5 (Y translation) of each 3x3 matrix are
         * blended, and the X scale is applied to both axes. Example: scale 1 to 2 at time 0.5
         * gives 1.5.
         */
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            Matrix m = t.getMatrix();
            float scale = from[0]+(to[0]-from[0])*interpolatedTime;
            float dx = from[2]+(to[2]-from[2])*interpolatedTime;
            float dy = from[5]+(to[5]-from[5])*interpolatedTime;
            m.setScale(scale, scale);
            m.postTranslate(dx,dy);
        }
    }

    public static class ZoomAnimation extends Animation {

        private View view;
        private float fromX, fromY, toX, toY, fromScale, toScale;

        public ZoomAnimation(View view, float toScale, Point toCenter){
            this.view = view;
            this.fromX = view.getTranslationX();
            this.fromY = view.getTranslationY();
            // When toCenter is null the translation stays put. Otherwise half the view's size is
            // subtracted, e.g. width 400 and target x 300 gives translation 100, which centres on
            // the target a view laid out at the origin.
            this.toX = toCenter == null ? this.fromX : toCenter.x - view.getWidth()*.5f;
            this.toY = toCenter == null ? this.fromY : toCenter.y - view.getHeight()*.5f;
            // Only scaleX is read as the start; both axes are then driven to the same value.
            this.fromScale = view.getScaleX();
            this.toScale = toScale;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The values go onto the view's own properties rather than the Transformation, so the
            // final position and scale remain after the animation finishes.
            float currentX = fromX + (toX - fromX) * interpolatedTime;
            float currentY = fromY + (toY - fromY) * interpolatedTime;
            float currentScale = fromScale + (toScale - fromScale) * interpolatedTime;
            view.setTranslationX(currentX);
            view.setTranslationY(currentY);
            view.setScaleX(currentScale);
            view.setScaleY(currentScale);
        }

    }

    public static class SlideAnimation extends Animation {

        private View view;
        private float fromX, toX;

        public SlideAnimation(View view, float toX){
            this.view = view;
            this.fromX = view.getTranslationX();
            this.toX = toX;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Moves only the X translation, from the value captured at construction to toX.
            float currentX = fromX + (toX - fromX) * interpolatedTime;
            view.setTranslationX(currentX);
        }

    }


}
