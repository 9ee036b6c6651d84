package de.dfki.appdetox.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

// Placeholder so the statistics lists compile; replaced by the wizard branch.
public class AddRulesWizardActivity extends AppCompatActivity {
}
