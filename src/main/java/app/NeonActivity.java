package app;

/**
 * The game screen.
 */
public class NeonActivity extends BaseActivity {
}
