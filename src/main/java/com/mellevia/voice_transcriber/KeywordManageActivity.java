/*
 * Lets the user edit hot words, stored as one comma-joined string in private SharedPreferences.
 * onCreate builds one input row per saved word, padded to at least ten rows, and inserts each row
 * before the container's last child. Add appends an empty row. Reset clears the stored string and
 * rebuilds ten empty rows. Save reads each row's input by its tag, drops blank entries and writes
 * the rest back. Row labels and input tags use the 1-based row number, and saving works only while
 * each tag matches its row's position.
 */
package com.mellevia.voice_transcriber;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeywordManageActivity extends AppCompatActivity {

    /**
     * The preferences file name and the key under which the comma-joined words are stored.
     */
    private static final String PREFS_NAME = "KeywordPrefs";
    private static final String KEYWORDS_KEY = "keywords_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //actionbar 初始化
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            //设置自定义ActionBar
            actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.second_actionbar);
            View customView = actionBar.getCustomView();
            //修改标题
            TextView title = (TextView) customView.findViewById(R.id.secBar_title);
            title.setText("热词管理");
            //绑定key按钮
            // Back Button
            ImageView backBtn = actionBar.getCustomView().findViewById(R.id.secBar_backBtn);
            backBtn.setOnClickListener(v -> {
                finish();
                overridePendingTransition(R.anim.do_not_move, R.anim.slide_out_right);
            });
        }
        setContentView(R.layout.keyword_manage);

        LinearLayout container = findViewById(R.id.keywords_container);
        Button addButton = findViewById(R.id.btn_add_hots);
        Button saveButton = findViewById(R.id.btn_save_keyword);
        Button resetButton = findViewById(R.id.btn_clear_keyword);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String keywordsStr = prefs.getString(KEYWORDS_KEY, "");
        List<String> existKeywords = new ArrayList<>();
        // An empty stored string gives an empty list rather than one blank word. Splitting on
        // commas means a saved word that itself contains a comma comes back as two words.
        if (!keywordsStr.isEmpty()) {
            existKeywords = new ArrayList<>(Arrays.asList(keywordsStr.split(",")));
        }

        // With 3 saved words this makes 10 rows, 7 of them empty; with 12 saved words it makes 12
        // rows.
        int initialLength = Math.max(10, existKeywords.size()); // 确保至少10个空格

        // 动态添加热词输入框
        for (int i = 0; i < initialLength; i++) {
            String keywordText = i < existKeywords.size() ? existKeywords.get(i) : "";
            View keywordRow = createKeywordRow(keywordText, i + 1);
            // Inserting at childCount - 1 keeps the container's last child, the button row, at the
            // end.
            container.addView(keywordRow, container.getChildCount() - 1); // 在按钮前添加
        }

        // 重置按钮点击事件
        resetButton.setOnClickListener(v -> {
            // When nothing is saved, the handler returns and leaves the rows as they are,
            // including any unsaved text.
            String storedKeywords = prefs.getString(KEYWORDS_KEY, "");

            // 检查是否有热词数据
            if (storedKeywords == null || storedKeywords.isEmpty()) {
                return;
            }
            // 清除焦点
            View view = getCurrentFocus();
            if (view != null) {
                view.clearFocus();
            }
            // 清除SharedPreferences中的热词数据
            prefs.edit().remove(KEYWORDS_KEY).apply();

            // 清空容器，删除所有现有热词输入框
            container.removeViews(0, container.getChildCount() - 1); // 保留添加按钮

            // 添加10个默认的空输入框
            for (int i = 0; i < 10; i++) {
                View newRow = createKeywordRow("", i + 1);
                container.addView(newRow, container.getChildCount() - 1);
            }
            Toast.makeText(KeywordManageActivity.this, "热词已清空", Toast.LENGTH_SHORT).show();
        });

        // 加号按钮点击事件
        addButton.setOnClickListener(v -> {
            // The count includes the button row, so with n input rows it is n + 1, which is the
            // new row's 1-based number and tag suffix.
            int currentCount = container.getChildCount(); // 包含按钮行
            View newRow = createKeywordRow("", currentCount);
            container.addView(newRow, container.getChildCount() - 1); // 在按钮前添加
        });

        // 保存按钮点击事件
        saveButton.setOnClickListener(v -> {
            List<String> keywords = new ArrayList<>();
            // Row i carries tag i + 1; a row whose tag is not found is skipped. Input is trimmed
            // and blank entries are dropped, so rows " a ", "", "b" save as "a,b".
            for (int i = 0; i < container.getChildCount() - 1; i++) { // 排除按钮行
                ConstraintLayout row = (ConstraintLayout) container.getChildAt(i);
                EditText input = row.findViewWithTag("keyword_input_" + (i + 1));
                if (input != null) {
                    String keyword = input.getText().toString().trim();
                    if (!keyword.isEmpty()) {
                        keywords.add(keyword);
                    }
                }
            }
            // 保存到SharedPreferences
            SharedPreferences.Editor editor = prefs.edit();
            // No words saves an empty string, and the next load then shows ten empty rows.
            editor.putString(KEYWORDS_KEY, String.join(",", keywords));
            editor.apply();

            // 收起键盘
            View view = getCurrentFocus();
            // The keyboard is hidden only when some view has focus.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            Toast.makeText(KeywordManageActivity.this, "热词已保存", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Builds one row: the label "热词N:" on the left, an input starting 100dp from the left edge and
     * ending 20dp from the right, and a 1dp gray line under the input. The tag "keyword_input_N"
     * is how saving finds this input.
     */
    private View createKeywordRow(String keywordText, int index) {
        // 创建带分隔线的输入行布局
        ConstraintLayout rowLayout = new ConstraintLayout(this);
        rowLayout.setPadding(0, dpToPx(4), 0, dpToPx(4));

        // 创建"热词"文字
        TextView labelText = new TextView(this);
        // Generated ids are needed because the constraints below refer to the views by id.
        labelText.setId(View.generateViewId());
        labelText.setText("热词" + index + ":");
        labelText.setTextSize(17);
        labelText.setSingleLine(true);

        // 创建输入框
        EditText editText = new EditText(this);
        editText.setId(View.generateViewId());
        editText.setTag("keyword_input_" + index);
        editText.setHint("请输入热词");
        editText.setSingleLine(true);
        editText.setText(keywordText);
        editText.setBackground(null);
        editText.setTextSize(20);
        editText.setPadding(0, 0, 0, 0);

        // 创建分隔线
        View divider = new View(this);
        divider.setId(View.generateViewId());
        divider.setBackgroundColor(Color.parseColor("#CCCCCC"));

// 设置"热词"文字约束（靠左）
        ConstraintLayout.LayoutParams textParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        textParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        textParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        textParams.setMargins(dpToPx(20), 0, 0, 0);
        labelText.setLayoutParams(textParams);

        ConstraintLayout.LayoutParams editParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        editParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        editParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        editParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        editParams.setMarginStart(dpToPx(100)); // 与左边的"热词"保持间距
        editParams.setMarginEnd(dpToPx(20));
        editText.setLayoutParams(editParams);

        // 设置分隔线约束
        ConstraintLayout.LayoutParams dividerParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_CONSTRAINT,
                dpToPx(1)
        );
        // The divider is constrained to the input's start and end, so it matches the input's
        // width.
        dividerParams.startToStart = editText.getId();
        dividerParams.endToEnd = editText.getId();
        dividerParams.topToBottom = editText.getId();
        dividerParams.setMargins(0, dpToPx(2), 0, 0);
        divider.setLayoutParams(dividerParams);

        // 将控件添加到布局中
        rowLayout.addView(labelText);
        rowLayout.addView(editText);
        rowLayout.addView(divider);

        return rowLayout;
    }

    private int dpToPx(int dp) {
        // Converts with the screen density and rounds: at density 2.75, 4dp becomes 11px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
