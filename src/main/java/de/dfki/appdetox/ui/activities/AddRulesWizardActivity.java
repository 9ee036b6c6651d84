package de.dfki.appdetox.ui.activities;

import androidx.appcompat.app.AppCompatActivity;

// replaced by the wizard branch
public class AddRulesWizardActivity extends AppCompatActivity {
}
